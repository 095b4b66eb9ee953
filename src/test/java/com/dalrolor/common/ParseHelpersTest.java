/*
 * Pins down, with small JSON strings, how reply parsing classifies a status and fills the Family,
 * Hospital, Department, ADInfo2 and Doctor entities, and which source key lands in which field.
 * The family test stores a login first, because the parsed member is expected to carry that
 * login's uid and to be judged against its mobile, neither of which the member JSON holds. The
 * Gson tests show the server's id moving to its own field while the row id stays at the unsaved
 * default.
 */
package com.dalrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolor.R;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.LoginStore;
import com.dalrolor.entities.ADInfo2;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Doctor;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** JsonParseUtil and GsonHelper on replies of the shape the screens get: {status, msg, data}. */
@RunWith(RobolectricTestRunner.class)
public class ParseHelpersTest {

    @Test
    public void statusRules() {
        // The status may come as a string or as a number: "0", "10004" and a numeric 10005 all
        // count as ok.
        assertTrue(JsonParseUtil.isStatusOk("{\"status\":\"0\"}"));
        assertTrue(JsonParseUtil.isStatusOk("{\"status\":\"10004\"}"));
        assertTrue(JsonParseUtil.isStatusOk("{\"status\":10005}"));
        // 10003 is not ok but is a relogin status, so the two checks can disagree on one reply.
        assertFalse(JsonParseUtil.isStatusOk("{\"status\":\"10003\"}"));
        // Text that is not JSON yields false instead of an exception.
        assertFalse(JsonParseUtil.isStatusOk("not json"));
        assertTrue(JsonParseUtil.isStatusRelogin("{\"status\":\"10003\"}"));
        assertTrue(JsonParseUtil.isStatusRelogin("{\"status\":\"10001\"}"));
        assertFalse(JsonParseUtil.isStatusRelogin("{\"status\":\"0\"}"));
    }

    @Test
    public void familyMemberGetsOwnerCompletenessAndSelfFlag() throws Exception {
        // The member JSON has no uid, so the expected userId of 42 can only come from this stored
        // login.
        LoginStore.saveLoginInfo(RuntimeEnvironment.getApplication(),
                "{\"status\":\"0\",\"data\":{\"uid\":\"42\",\"mobile\":\"13800138000\"}}", "p");
        String self = RuntimeEnvironment.getApplication().getString(R.string.family_self);
        // Height, weight and insuranceid are given as strings, and cardlist is a JSON array packed
        // into a string, as the replies send them.
        Family member = JsonParseUtil.parseFamilyMember(new JSONObject().put("riid", 7).put("relation", self)
                .put("mobile", "13800138000").put("headshoturl", "http://h/icon.png").put("cid", "11010519491231002X")
                .put("height", "170.0").put("weight", "0.0").put("insuranceid", "null")
                .put("cardlist", "[{\"medicalnum\":\"1\"}]"));
        assertEquals(7, member.id);
        assertEquals(42, member.userId);
        // The flag is "0" because relation equals the localized self string; any other relation,
        // such as "x" below, gives "1".
        assertEquals("0", member.relationFlag);
        // 25 with a mobile, +30 id number, +5 height, +10 a card; the default photo, weight 0.0
        // and a null insurance count nothing.
        assertEquals("70%", member.infoCompletion);

        // This member has no mobile, id number or cards, a height and weight of 0.0 and the bare
        // default photo name, and is still expected to score 15%.
        Family other = JsonParseUtil.parseFamilyMember(new JSONObject().put("riid", 8).put("relation", "x")
                .put("height", "0.0").put("weight", "0.0").put("headshoturl", "icon.png"));
        assertEquals("1", other.relationFlag);
        assertEquals("15%", other.infoCompletion);
    }

    @Test
    public void hospitalReadsDistrictWithCapitalKey() throws Exception {
        // Both key spellings are present with different values; the expected 330102 shows the
        // capitalized Districtid is the one read.
        Hospital h = JsonParseUtil.parseHospital(new JSONObject().put("id", 3).put("hospitalname", "A")
                .put("hospitalcode", "H1").put("Districtid", 330102).put("districtid", 1));
        assertEquals("A", h.name);
        assertEquals("H1", h.code);
        assertEquals(330102, h.districtid);
    }

    @Test
    public void gsonListsMoveTheServerIdOffTheRowId() {
        // The server id 5 goes to did, while id, the local row key, stays 0 as on an entity not
        // yet inserted.
        List<Department> departments = GsonHelper.parseDepartments(
                "{\"status\":\"0\",\"data\":[{\"id\":5,\"name\":\"骨科\",\"parentid\":4}]}");
        assertEquals(5, departments.get(0).did);
        assertEquals(0, departments.get(0).id);
        assertEquals("骨科", departments.get(0).name);

        // The numeric id 801 becomes the string uid "801", and every ad from this call is typed
        // BANNER_1.
        List<ADInfo2> ads = GsonHelper.parseBannerAds(
                "{\"status\":\"0\",\"data\":[{\"id\":801,\"bsPicUrl\":\"u\",\"bsFileName\":\"801.html\"}]}");
        assertEquals("801", ads.get(0).uid);
        assertEquals("BANNER_1", ads.get(0).type);
        assertEquals("801.html", ads.get(0).bsFileName);

        // doctorid is read into a long doctorId, and countofreview into commentCount.
        List<Doctor> doctors = GsonHelper.parseDoctors(
                "{\"status\":\"0\",\"data\":[{\"doctorid\":9,\"doctorname\":\"Wang\",\"countofreview\":3}]}");
        assertEquals(9L, doctors.get(0).doctorId);
        assertEquals("Wang", doctors.get(0).name);
        assertEquals(3, doctors.get(0).commentCount);
    }
}
