package com.dalmevio.maller.data;

/**
 * A chainable holder of a contact name and phone.
 */
public class ContactObject {

    private String name;
    private String phone;
    private static final int LENGTH = 10; //last 10 digits

    public String getName() {
        return name;
    }

    public ContactObject setName(String name) {
        this.name = name;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public String getFormattedPhone() {
        return formatPhone();
    }

    /**
     * Keeps digits only, then the last 10 of them. For example, "+1 (555) 123-4567-89" gives 13
     * digits and becomes "5123456789". Shorter numbers stay as they are, and a null phone gives
     * "".
     */
    private String formatPhone(){
        String phone2Handle = "";
        if (phone!=null) {
            phone2Handle = phone.replaceAll("[^0-9]", "");
            int end = phone2Handle.length();
            if (end >= LENGTH) {
                int start = end - LENGTH;
                phone2Handle = phone2Handle.substring(start, end);
            }
        }
        return phone2Handle;

    }

    public ContactObject setPhone(String phone) {
        this.phone = phone;
        return this;
    }
}
