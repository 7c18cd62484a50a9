package com.quaviro.sled.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;
import com.quaviro.sled.model.DOrganizationModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataResultTest {

	/** The result envelopes of SERVER.md 2 as the app's callers read them. */
	@Test
	public void readsEnvelopes() throws Exception {
		// REST answer: a DataResult at top level, r an object
		DataResult<JSONObject> rest = new DataResult<JSONObject>("{\"s\":1,\"m\":\"\",\"r\":{\"blogId\":\"b1\"}}");
		assertTrue(rest.isS());
		assertEquals("b1", rest.getR().getString("blogId"));

		// OData function: {"d":{"<fn>":"<DataResult as text>"}}, here with r itself a JSON text
		JSONObject d = new JSONObject("{\"d\":{\"getUserSetts\":\"{\\\"s\\\":1,\\\"m\\\":\\\"\\\",\\\"r\\\":\\\"[3,4]\\\"}\"}}")
				.getJSONObject("d");
		DataResult<String> odata = new DataResult<String>(d.getString("getUserSetts"));
		assertEquals(4, new JSONArray(odata.getR()).getInt(1));

		// a failure shows the server's message, or the caller's own when the envelope has none
		DataResult<String> failed = new DataResult<String>();
		failed.setM("操作失败！");
		failed.init(new JSONObject("{\"s\":0,\"m\":\"原密码不正确\",\"r\":null}"));
		assertFalse(failed.isS());
		assertEquals("原密码不正确", failed.getM());
		failed = new DataResult<String>();
		failed.setM("操作失败！");
		failed.init("{\"s\":0}");
		assertEquals("操作失败！", failed.getM());

		// Retrofit services read the same envelope with Gson, r typed; a list may carry its total
		DataResult<List<DOrganizationModel>> orgs = GsonFactory.getGson().fromJson(
				"{\"s\":1,\"m\":\"\",\"r\":[{\"orgId\":\"o1\",\"name\":\"研发部\"}],\"count\":5}",
				new TypeToken<DataResult<List<DOrganizationModel>>>() {
				}.getType());
		assertTrue(orgs.isS());
		assertEquals("研发部", orgs.getR().get(0).getName());
		assertEquals(5, orgs.getCount());
	}
}
