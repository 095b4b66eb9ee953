/*
 * Checks, through the app's FamilyApi calls, which member and card changes the replacement server
 * refuses and with which message. Each test prepares accounts and members with inherited helpers,
 * reads member riids from serverMembers, and compares each answer to a refusal text or "ok".
 */
package com.dalrolor.family;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.RequestBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/** The replacement's refusals on the member and card addresses, seen through the app's FamilyApi. */
public class ReplacementRulesTest extends FamilyScreenTest {

    private final FamilyApi api = new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY);
    private final Context context = RuntimeEnvironment.getApplication();

    /** "ok" or the refusal's message. */
    private static String answer(Consumer<Reply> request) throws Exception {
        // The request hands its reply to this Reply, and await gives back its text, which must
        // parse as a JSON object.
        Reply reply = new Reply() { };
        request.accept(reply);
        JSONObject answer = new JSONObject(reply.await());
        // A status of "0" becomes "ok"; any other status returns msg, so a refusal's text is
        // compared directly.
        return answer.getString("status").equals("0") ? "ok" : answer.getString("msg");
    }

    /**
     * Position is the member's index in serverMembers: 0 is used as the user's own member and 1 as
     * the next member added.
     */
    private static String riid(int position) throws Exception {
        return serverMembers().getJSONObject(position).getString("riid");
    }

    @Test
    public void anotherAccountsMemberAndASecondSelfAreRefused() throws Exception {
        signUp("13800138018", "secret8");
        // Taken while the first account is signed up, so after the second signUp it belongs to
        // another account.
        String foreign = riid(0);
        signUp(MOBILE, "secret8");

        assertEquals("该家庭成员不存在", answer(r -> api.updateRealName(context, foreign, "王强", r)));
        // This account already has its own member, so a second "本人" is refused.
        assertEquals("已经添加过本人了", answer(r -> api.addFamily(context, "王强", "本人", "", r)));
        assertEquals("ok", answer(r -> api.addFamily(context, "王丽", "配偶", "", r)));
        assertEquals("真实姓名存在，请不要重复添加", answer(r -> api.addFamily(context, "王丽", "配偶", "", r)));
    }

    @Test
    public void anIdNumberMustBeValidAndIsVerifiedOnOneMemberOnly() throws Exception {
        signUp(MOBILE, "secret8");
        nameSelf("王强");
        addMember("王丽", "配偶", "");
        String self = riid(0);
        String spouse = riid(1);

        // The two numbers differ only in their last digit: the first is refused as malformed, the
        // second is verified on self and then refused for spouse.
        assertEquals("身份证号码填写错误，请重新输入", answer(r -> api.updateIdCard(context, self, "440301198001010017", r)));
        assertEquals("ok", answer(r -> api.verifyRealName(context, self, "440301198001010018", r)));
        assertEquals("该身份证号码已被其他成员认证", answer(r -> api.verifyRealName(context, spouse, "440301198001010018", r)));
    }

    @Test
    public void cardsNeedTheirHospitalOrAreaAndAreAtMostThreeOfAType() throws Exception {
        signUp(MOBILE, "secret8");
        String self = riid(0);

        assertEquals("请选择医院", answer(r -> api.saveCard(context, self, "", "1", "M0012345", "H0", "", "", r)));
        assertEquals("请选择地区", answer(r -> api.saveCard(context, self, "", "2", "S0012345", "", "", "-1", r)));
        // Three cards of type "2" with the same number are all accepted, and a fourth with a new
        // number is still refused, so the limit counts cards of a type.
        for (int i = 0; i < 3; i++) {
            assertEquals("ok", answer(r -> api.saveCard(context, self, "", "2", "S0012345", "", "", "330100", r)));
        }
        assertEquals("社保卡最多添加三张", answer(r -> api.saveCard(context, self, "", "2", "S0012346", "", "", "330100", r)));
    }
}
