/*
 * Exercises the cards of the signed-up user's own member. The first test adds a social security
 * card from the card page through an area picker and a number editor, then checks how it is
 * listed, opens it and removes it with a long press. The second test adds a medical visit card
 * from the member's details, then edits and deletes it there. Each child screen is taken from the
 * screen that started it, and its result is returned before the parent acts again, so the steps
 * must keep the app's screen order. Checks read both the list on screen and the cardlist that
 * serverMembers reports.
 */
package com.dalrolor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.ui.activity.records.AutoPickActivity;
import com.dalrolor.ui.activity.user.Add2InsuranceCardActivity;
import com.dalrolor.ui.activity.user.AddInsurancecardActivity;
import com.dalrolor.ui.activity.user.AddMedicalcardActivity;
import com.dalrolor.ui.activity.user.ChooseArea;
import com.dalrolor.ui.activity.user.ChooseArea2;
import com.dalrolor.ui.activity.user.FamilyMemberActivity;
import com.dalrolor.ui.activity.user.FriendInfoActivity;
import com.dalrolor.ui.activity.user.MedicalCardNumActivity;
import com.dalrolor.ui.activity.user.MyCardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A member's cards: on its card page (我的卡) and the medical visit cards of its details. */
public class CardsTest extends FamilyScreenTest {

    /**
     * Opens the member list from the person tab and taps row 0, which the list fills with the
     * user's own member.
     */
    private static FriendInfoActivity selfDetails() throws Exception {
        MainActivity main = personTab();
        main.findViewById(R.id.my_familymember).performClick();
        FamilyMemberActivity list = next(main, FamilyMemberActivity.class);
        shadowOf((ListView) list.findViewById(R.id.list_items)).performItemClick(0);
        return next(list, FriendInfoActivity.class);
    }

    /** Picks the first row of the list with id on screen, once it shows. */
    private static void pickFirst(android.app.Activity screen, int id) throws Exception {
        ListView list = (ListView) screen.findViewById(id);
        // The list fills asynchronously, so clicking before the adapter has a row would find no
        // position 0 to pick.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
    }

    @Test
    public void socialSecurityCardIsAddedShownAndRemoved() throws Exception {
        signUp(MOBILE, "secret8");
        FriendInfoActivity info = selfDetails();
        info.findViewById(R.id.mycard_layout).performClick();
        MyCardActivity cards = next(info, MyCardActivity.class);
        cards.findViewById(R.id.addcard_layout).performClick();
        // The add button opens a dialog whose list offers card kinds; row 0 leads to the social
        // security card form, as the next line's expected class checks.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        Add2InsuranceCardActivity card = next(cards, Add2InsuranceCardActivity.class);

        card.findViewById(R.id.layout_area).performClick();
        ChooseArea provinces = next(card, ChooseArea.class);
        pickFirst(provinces, R.id.area_listview);
        ChooseArea2 cities = next(provinces, ChooseArea2.class);
        pickFirst(cities, R.id.area_listview);
        // Results go back innermost first: the city screen's result goes to the province screen,
        // then the province screen's result goes to the card form.
        returnResult(provinces, cities);
        returnResult(card, provinces);
        card.findViewById(R.id.layout_cardnum).performClick();
        AddInsurancecardActivity number = next(card, AddInsurancecardActivity.class);
        ((EditText) number.findViewById(R.id.edt_sfzNum)).setText("1234");
        number.findViewById(R.id.tv_complete).performClick();
        assertTrue(toasts().contains("社保卡号错误，请重新输入"));
        assertFalse(number.isFinishing());
        ((EditText) number.findViewById(R.id.edt_sfzNum)).setText("A12345678");
        number.findViewById(R.id.tv_complete).performClick();
        returnResult(card, number);
        card.findViewById(R.id.btn_sure).performClick();
        returnResult(cards, card);

        ListView list = (ListView) cards.findViewById(R.id.listview);
        // The list reloads after the card form returns, so the test waits for exactly one row
        // before building its view.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The city text comes from the first province and first city picked above.
        assertEquals("社保卡 A12345678 杭州市", text(row, R.id.tv_cardName) + " " + text(row, R.id.tv_cardNumber) + " "
                + text(row, R.id.tv_cardcardcity));
        // A fresh details screen built from the same intent lists no medical visit cards, so the
        // social security card is not counted among them.
        FriendInfoActivity again = Robolectric.buildActivity(FriendInfoActivity.class, info.getIntent()).setup().get();
        assertEquals(0, ((ListView) again.findViewById(R.id.list_medicalCards)).getAdapter().getCount());
        again.findViewById(R.id.btn_insuranceCard).performClick();
        AddInsurancecardActivity own = next(again, AddInsurancecardActivity.class);
        ((EditText) own.findViewById(R.id.edt_sfzNum)).setText("12");
        own.findViewById(R.id.tv_complete).performClick();
        assertFalse(own.isFinishing());
        // Tapping the listed row opens the card form again as a detail view (社保卡详情), filled from
        // the stored card.
        row.performClick();
        Add2InsuranceCardActivity shown = next(cards, Add2InsuranceCardActivity.class);
        assertEquals("社保卡详情 A12345678 杭州市", text(shown, R.id.textView2) + " " + text(shown, R.id.edt_cardnum) + " "
                + text(shown, R.id.edt_name));

        // Calls the long-click listener directly with the row at position 0, then confirms the
        // removal dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        // Removal is checked on the server side as well: the member's cardlist becomes an empty
        // JSON array.
        assertEquals("[]", serverMembers().getJSONObject(0).getString("cardlist"));
    }

    @Test
    public void medicalVisitCardIsAddedOnTheDetailsAndRemoved() throws Exception {
        signUp(MOBILE, "secret8");
        FriendInfoActivity info = selfDetails();
        // A medical visit card is added from the details screen rather than from the card page.
        info.findViewById(R.id.btn_medicalCard).performClick();
        AddMedicalcardActivity card = next(info, AddMedicalcardActivity.class);
        card.findViewById(R.id.layout_hospital).performClick();
        AutoPickActivity hospitals = next(card, AutoPickActivity.class);
        pickFirst(hospitals, R.id.list);
        returnResult(card, hospitals);
        card.findViewById(R.id.layout_keshi).performClick();
        MedicalCardNumActivity number = next(card, MedicalCardNumActivity.class);
        ((EditText) number.findViewById(R.id.edt_sfzNum)).setText("M001");
        number.findViewById(R.id.tv_complete).performClick();
        assertFalse(number.isFinishing());
        ((EditText) number.findViewById(R.id.edt_sfzNum)).setText("M0012345");
        number.findViewById(R.id.tv_complete).performClick();
        returnResult(card, number);
        card.findViewById(R.id.btn_sure).performClick();
        returnResult(info, card);

        ListView list = (ListView) info.findViewById(R.id.list_medicalCards);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the first hospital offered by the picker together with the number typed.
        assertEquals("杭州市第一人民医院 M0012345", text(row, R.id.tv_hospitalname) + " " + text(row, R.id.tv_medicalnum));
        assertTrue(serverMembers().getJSONObject(0).getString("cardlist").contains("M0012345"));
        row.findViewById(R.id.iv_medicalCardModify).performClick();
        AddMedicalcardActivity edit = next(info, AddMedicalcardActivity.class);
        // The edit form opens filled with the stored hospital and number.
        assertEquals("杭州市第一人民医院 M0012345", text(edit, R.id.tv_auto) + " " + text(edit, R.id.upload_edit_keshi));
        edit.findViewById(R.id.btn_sure).performClick();
        returnResult(info, edit);
        // Saving without changes gives nothing visible to wait for, so the test waits for the
        // pending replies before checking that the card is still on the server.
        waitForReplies();
        assertTrue(serverMembers().getJSONObject(0).getString("cardlist").contains("M0012345"));

        // The row's delete icon asks for confirmation; once confirmed, the list empties and the
        // server's cardlist becomes "[]".
        row.findViewById(R.id.iv_medicalCardDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("[]", serverMembers().getJSONObject(0).getString("cardlist"));
    }
}
