/*
 * Fills the given LinearLayout with one button per media content plus a final repeat button, and
 * sends each click to the listener by the button's position in the layout.
 */
package com.dalmevio.maller.vuforia_module;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalmevio.maller.objects.media_content.MediaContent;

import java.util.List;

public class ScannerMenu implements View.OnClickListener{

    public interface ScannerMenuListener{
        void onShowContent(MediaContent content);
        void onRepeat();
    }

    private LinearLayout menuContainer;
    private List<MediaContent> contents;
    private ScannerMenuListener listener;

    /**
     * Buttons are added in list order, so a button's index in the container equals its content's
     * index in contents.
     */
    public ScannerMenu(LinearLayout layout, List<MediaContent> contents, ScannerMenuListener listener){
        menuContainer = layout;
        this.contents = contents;
        this.listener = listener;
        // A menu still shown (a code typed over it) gives way to this one
        layout.removeAllViews();
        for (MediaContent content : contents){
            Button button = new Button(layout.getContext());
            button.setText(content.getMenuName());
            button.setOnClickListener(this);
            layout.addView(button);
        }
        // The last button repeats the scan
        Button button = new Button(layout.getContext());
        button.setText("Повторить");
        button.setOnClickListener(this);
        layout.addView(button);
    }

    @Override
    public void onClick(View v) {
        // The last child is always the repeat button. For example, with three contents, indexes 0
        // to 2 open a content and index 3 repeats. On repeat the container is cleared and hidden
        // before the listener is called.
        if (menuContainer.indexOfChild(v) == menuContainer.getChildCount() - 1){
            menuContainer.removeAllViews();
            menuContainer.setVisibility(View.GONE);
            listener.onRepeat();
        } else {
            listener.onShowContent(contents.get(menuContainer.indexOfChild(v)));
        }
    }
}
