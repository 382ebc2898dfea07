/*
 * Builds data objects and extractors straight from JSON strings, with no network involved, and
 * checks how they read status, error forms, nested objects and lists. A Parcel round trip covers
 * the banner and category types.
 */
package com.dalmevio.maller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dalmevio.maller.jsonobjectextractor.BaseSetRequestExtractor;
import com.dalmevio.maller.jsonobjectextractor.ErrorObject;
import com.dalmevio.maller.jsonobjectextractor.ExtractedObject;
import com.dalmevio.maller.jsonobjectextractor.JSONCommentsExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which the app reads the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

	@Test
	public void statusIsOkWhenAbsentOr200AndAnErrorOtherwise() {
		// An answer without a status field counts as OK, and its fields are read.
		assertEquals("h1", new SessionHash("{\"hash\":\"h1\"}").getHash());
		// A numeric 200 is OK as well as an absent status.
		assertTrue(new SessionHash("{\"status\":200,\"hash\":\"h2\"}").isOK());

		// The string status "400" makes this an error. getHash then gives null even though a hash
		// is in the JSON, so fields are not read from an error answer.
		SessionHash error = new SessionHash("{\"status\":\"400\",\"type\":\"APIWrongKeyError\",\"errors\":\"Неверный ключ\",\"hash\":\"x\"}");
		assertFalse(error.isOK());
		assertEquals("APIWrongKeyError", error.getErrorType());
		assertEquals("Неверный ключ", error.getErrorMessage());
		assertNull(error.getHash());
	}

	@Test
	public void structuredErrorsGiveTheirTypeAndJoinedMessages() {
		// Here errors is an object whose keys entry holds the type and the per-field message. The
		// message is taken from the field value.
		SessionHash keys = new SessionHash("{\"status\":\"400\",\"errors\":{\"keys\":"
				+ "{\"type\":\"AttributeError\",\"login\":\"Логин занят\"}}}");
		assertEquals("AttributeError", keys.getErrorType());
		assertEquals("Логин занят", keys.getErrorMessage());

		// Another form puts type and message directly inside errors.
		SessionHash message = new SessionHash("{\"status\":\"403\",\"errors\":{\"type\":\"PermissionError\",\"message\":\"Нет доступа\"}}");
		assertEquals("PermissionError", message.getErrorType());
		assertEquals("Нет доступа", message.getErrorMessage());

		// ErrorObject also reads the form with type beside keys, taking the message from the keys
		// map.
		ErrorObject attribute = new ErrorObject("{\"status\":\"400\",\"errors\":{\"type\":\"AttributeError\",\"keys\":{\"login\":\"Логин занят\"}}}");
		assertEquals("AttributeError", attribute.getType());
		assertEquals("Логин занят", attribute.getErrorMessage());
	}

	@Test
	public void aBareIdIsALazyObject() {
		// A bare id string makes a lazy object that has its id but no name.
		AreaObject city = new AreaObject("970755");
		assertTrue(city.isLazy());
		assertEquals("970755", city.getId());
		assertNull(city.getName());
	}

	@Test
	public void listsReadTheirArrayAndSkipItemsThatAreErrors() {
		// The second item has status 404 yet stays in the list with its name unread, so the size
		// is 2. A body with no cities array gives a null list, not an empty one.
		CitiesList cities = new CitiesList("{\"cities\":[{\"id\":\"1\",\"name\":\"Москва\"},"
				+ "{\"id\":\"2\",\"status\":\"404\",\"name\":\"Тверь\"}]}");
		assertEquals(2, cities.getList().size());
		assertEquals("Москва", cities.getList().get(0).getName());
		assertNull(cities.getList().get(1).getName());
		assertNull(new CitiesList("{}").getList());
	}

	@Test
	public void aProfileReadsItsNestedObjectsInEitherForm() {
		// contact_email given as a bare id becomes an object with only that id, while
		// contact_phone as an object is read in full.
		ProfileObject profile = new ProfileObject("{\"login\":\"ivan\",\"firstname\":\"Иван\",\"sex\":\"male\","
				+ "\"default_city\":{\"id\":\"5\",\"name\":\"Москва\"},\"contact_email\":\"7\","
				+ "\"contact_phone\":{\"id\":\"8\",\"phone\":\"79161234567\"},\"logo_profile\":\"9\"}");
		assertEquals("Иван", profile.getFirstName());
		assertTrue(profile.isMan());
		assertEquals("Москва", profile.getCity().getName());
		assertEquals("7", profile.getContactEmail().getId());
		assertEquals("79161234567", profile.getContactPhone().getPhone());
		assertEquals("9", profile.getPhoto().getId());

		ProfileObject bare = new ProfileObject("{\"login\":\"oleg\",\"contact_phone\":{\"id\":\"8\",\"phone\":\"79161234567\"}}");
		assertEquals("79161234567", bare.getContactPhone().getPhone());
	}

	@Test
	public void newsAndCompaniesKeepTheirCategoryAndFitTheScreen() {
		NewsObject news = new NewsObject("{\"id\":\"1\",\"text\":\"t\",\"category\":{\"id\":\"411\",\"name\":\"Женская мода\","
				+ "\"parent\":{\"id\":\"401\",\"name\":\"Мода\"}}}");
		assertEquals("411", news.getCategoryId());
		// The formatted text comes back with width=device-width; added, and so does the company
		// description below.
		assertTrue(news.getFormattedText().contains("width=device-width;"));
		CompanyObject company = new CompanyObject("{\"id\":\"2\",\"description\":\"d\",\"is_favorite\":false,\"is_subscribed\":false}");
		assertTrue(company.getDescription().contains("width=device-width;"));
	}

	@Test
	public void commentsCarryTheirOwner() {
		CommentObject comment = new JSONCommentsExtractor("{\"comments\":[{\"id\":\"1\",\"text\":\"Хорошо\",\"creation_date\":\"d\","
				+ "\"owner\":{\"id\":\"2\",\"nickname\":\"Иван\"}}]}").extract().getObject().get(0);
		assertEquals("Иван", comment.getOwnerNickname());
	}

	@Test
	public void bannersAndCategoriesComeBackFromAParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new BannerObject("{\"id\":\"9501\",\"title\":\"Весна\"}"), 0);
		parcel.writeParcelable(new CategoryObject("{\"id\":\"401\",\"name\":\"Мода\",\"parent\":{\"id\":\"400\",\"name\":\"news_hidden\"},\"childrens\":[411]}"), 0);
		// Rewinds before reading. The reads must follow the write order, banner then category.
		parcel.setDataPosition(0);
		BannerObject banner = parcel.readParcelable(BannerObject.class.getClassLoader());
		assertEquals("9501", banner.getId());
		assertEquals("Весна", banner.getTitle());
		CategoryObject category = parcel.readParcelable(CategoryObject.class.getClassLoader());
		assertEquals("Мода", category.getName());
		// The parent keeps its id, and each plain id in childrens becomes a subcategory object
		// with that id.
		assertEquals("400", category.getParentId());
		assertEquals("411", category.getSubcategoriesList().get(0).getId());
	}

	@Test
	public void extractorsTakeAnEmptyStatusAsOk() {
		// A body with only a count and no status is OK.
		ExtractedObject<Object> ok = new BaseSetRequestExtractor("{\"count\":\"3\"}").extract();
		assertTrue(ok.isOK());
		ExtractedObject<Object> error = new BaseSetRequestExtractor("{\"status\":\"400\",\"errors\":\"Ошибка\"}").extract();
		assertFalse(error.isOK());
		// A plain string errors value becomes the error object's message.
		assertEquals("Ошибка", error.getErrorObject().getErrorMessage());
	}
}
