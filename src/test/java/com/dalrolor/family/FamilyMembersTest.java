/*
 * Covers the family member list and the member details screen. The tests check list order, adding
 * a member and its validation, editing typed and picked details, and cropping and uploading a head
 * photo. Each test signs up, opens the person tab and reaches a member through the list. After
 * each edit it waits until the screen or serverMembers shows the new value before starting the
 * next one. Details are then opened again from the list to confirm they reload with the saved
 * values.
 */
package com.dalrolor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.ui.activity.user.AddPersonActivity;
import com.dalrolor.ui.activity.user.BloodTypeActivity;
import com.dalrolor.ui.activity.user.ChooseRelationActivity;
import com.dalrolor.ui.activity.user.CropImageForFriendActivity;
import com.dalrolor.ui.activity.user.FamilyMemberActivity;
import com.dalrolor.ui.activity.user.FriendInfoActivity;
import com.dalrolor.ui.activity.user.InputNameActivity;
import com.dalrolor.ui.activity.user.InputSFZNumActivity;
import com.dalrolor.ui.activity.user.RealName2Activity;
import com.dalrolor.ui.activity.user.UpdateHeightActivity;
import com.dalrolor.ui.activity.user.UpdateMobileActivity;
import com.dalrolor.ui.activity.user.UpdateRealNameActivity;
import com.dalrolor.ui.activity.user.UpdateSFZNumActivity;
import com.dalrolor.ui.activity.user.UpdateWeightActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** Person tab → 家庭成员: the member list, adding a member and editing a member's details. */
public class FamilyMembersTest extends FamilyScreenTest {

    private static String row(ListView list, int position) {
        // A fresh row view from the adapter reflects the adapter's data whether or not that row is
        // on screen; the result joins text1 and text2 with a space, e.g. "李梅（母亲） 未认证".
        android.view.View view = list.getAdapter().getView(position, null, list);
        return text(view, android.R.id.text1) + " " + text(view, android.R.id.text2);
    }

    /** The list opened from the person tab, and the details of its row at position. */
    private static FriendInfoActivity details(MainActivity main, int position) {
        main.findViewById(R.id.my_familymember).performClick();
        FamilyMemberActivity list = next(main, FamilyMemberActivity.class);
        // Position 0 is the user's own member; later positions are the members added, in order.
        shadowOf((ListView) list.findViewById(R.id.list_items)).performItemClick(position);
        return next(list, FriendInfoActivity.class);
    }

    @Test
    public void listShowsTheSelfMemberFirstThenTheMembersAdded() throws Exception {
        signUp(MOBILE, "secret8");
        addMember("李梅", "母亲", "");
        MainActivity main = personTab();

        main.findViewById(R.id.my_familymember).performClick();
        ListView list = (ListView) next(main, FamilyMemberActivity.class).findViewById(R.id.list_items);
        assertEquals(2, list.getAdapter().getCount());
        // The own member shows the （本人） marker with an empty name because no real name has been
        // set yet; both rows read 未认证 (not verified).
        assertEquals("（本人） 未认证", row(list, 0));
        assertEquals("李梅（母亲） 未认证", row(list, 1));
    }

    @Test
    public void addedMemberShowsInTheListAndAnEmptyNameIsRefused() throws Exception {
        signUp(MOBILE, "secret8");
        MainActivity main = personTab();
        main.findViewById(R.id.my_familymember).performClick();
        // The controller is kept so the list can be paused and resumed later, which makes it
        // reload after the member is added.
        ActivityController<FamilyMemberActivity> shown = nextShown(main, FamilyMemberActivity.class);
        shown.get().findViewById(R.id.tv_complete).performClick();
        AddPersonActivity add = next(shown.get(), AddPersonActivity.class);

        // Confirming with no name shows the 请输入真实姓名 toast and leaves the form open.
        add.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toasts().contains("请输入真实姓名"));
        assertFalse(add.isFinishing());

        add.findViewById(R.id.ll_relation).performClick();
        ChooseRelationActivity relations = next(add, ChooseRelationActivity.class);
        ListView relationList = (ListView) relations.findViewById(R.id.list_departments);
        // The relation is chosen by clicking the inner layout of row 1, which gives 母亲 as the list
        // row asserts below.
        relationList.getAdapter().getView(1, null, relationList).findViewById(R.id.ll_childDepartment).performClick();
        returnResult(add, relations);
        returnResult(add, edit(add, R.id.ll_name, InputNameActivity.class, "张兰"));
        // The ID number ends in a lowercase x; the server stores it as an uppercase X.
        returnResult(add, edit(add, R.id.ll_SFZNum, InputSFZNumActivity.class, "11010119900307002x"));
        add.findViewById(R.id.btn_confirm).performClick();
        // The confirm button is disabled right after the press, while the form waits to finish.
        assertFalse(add.findViewById(R.id.btn_confirm).isEnabled());
        waitUntil(add::isFinishing);

        // Pausing and resuming the kept list screen makes it show the new member at position 1.
        shown.pause().resume();
        assertEquals("张兰（母亲） 未认证", row((ListView) shown.get().findViewById(R.id.list_items), 1));
        JSONObject added = serverMembers().getJSONObject(1);
        assertEquals("11010119900307002X", added.getString("cid"));
        // The stored gender is 女 even though no gender was picked on the add form.
        assertEquals("女", added.getString("gender"));
    }

    @Test
    public void typedDetailsReachTheReplacementAndShowWhenOpenedAgain() throws Exception {
        signUp(MOBILE, "secret8");
        MainActivity main = personTab();
        FriendInfoActivity info = details(main, 0);

        returnResult(info, edit(info, R.id.ll_realName, UpdateRealNameActivity.class, "王强"));
        waitUntil(() -> text(info, R.id.tv_friendRealName).equals("王强"));
        // This number differs from the accepted one only in its last character; it is refused with
        // the ID-number error toast and the editor stays open.
        Activity wrongId = edit(info, R.id.ll_SFZNum, UpdateSFZNumActivity.class, "330102198504091234");
        assertFalse(wrongId.isFinishing());
        assertTrue(toasts().contains("身份证号码填写错误，请重新输入"));
        ((EditText) wrongId.findViewById(R.id.edt_value)).setText("330102198504091235");
        wrongId.findViewById(R.id.tv_complete).performClick();
        returnResult(info, wrongId);
        // The gender was never typed: it appears once the accepted ID number has been saved.
        waitUntil(() -> text(info, R.id.tv_friendGender).equals("男"));
        returnResult(info, edit(info, R.id.ll_mobile, UpdateMobileActivity.class, "13900138008"));
        waitUntil(() -> text(info, R.id.tv_friendMobile).equals("13900138008"));
        returnResult(info, edit(info, R.id.layout_height, UpdateHeightActivity.class, "172.5"));
        // Height is shown with a "cm" suffix: 172.5 becomes "172.5cm".
        waitUntil(() -> text(info, R.id.tv_height).equals("172.5cm"));
        returnResult(info, edit(info, R.id.layout_width, UpdateWeightActivity.class, "65"));
        // Weight is checked on the server because the next step reads all the saved details there.
        waitUntil(() -> serverMembers().getJSONObject(0).getString("weight").equals("65"));

        JSONObject self = serverMembers().getJSONObject(0);
        // The birthday 1985年4月9日 was never entered; it matches the date inside the accepted ID
        // number.
        assertEquals("王强 330102198504091235 男 1985年4月9日 13900138008 172.5",
                self.getString("realname") + " " + self.getString("cid") + " " + self.getString("gender") + " "
                        + self.getString("birthday") + " " + self.getString("mobile") + " " + self.getString("height"));
        settle(200);
        FriendInfoActivity again = details(main, 0);
        assertEquals("王强", text(again, R.id.tv_friendRealName));
        // The details screen shows the same birthday as "1985-4-9", unpadded, where the server has
        // 1985年4月9日.
        assertEquals("1985-4-9 男 13900138008 172.5cm 65kg", text(again, R.id.tv_friendBirthday) + " "
                + text(again, R.id.tv_friendGender) + " " + text(again, R.id.tv_friendMobile) + " "
                + text(again, R.id.tv_height) + " " + text(again, R.id.tv_weight));
        again.findViewById(R.id.realname_layout).performClick();
        RealName2Activity check = next(again, RealName2Activity.class);
        // The check screen opens filled with the saved real name, so completing it needs no
        // typing.
        assertEquals("王强", text(check, R.id.edt_name));
        check.findViewById(R.id.tv_complete).performClick();
        waitUntil(check::isFinishing);
        returnResult(again, check);
        waitForReplies();
        // A newly opened details screen shows the member as verified (已实名认证).
        assertEquals("已实名认证", text(details(main, 0), R.id.txt_realname));
    }

    @Test
    public void pickedDetailsReachTheReplacementAndShowWhenOpenedAgain() throws Exception {
        signUp(MOBILE, "secret8");
        addMember("李梅", "母亲", "");
        MainActivity main = personTab();
        FriendInfoActivity info = details(main, 1);

        info.findViewById(R.id.layout_bloodtype).performClick();
        BloodTypeActivity bloodTypes = next(info, BloodTypeActivity.class);
        ListView bloodList = (ListView) bloodTypes.findViewById(R.id.list_departments);
        // Row 2 of the blood type list is AB型, as the wait below expects.
        bloodList.getAdapter().getView(2, null, bloodList).performClick();
        returnResult(info, bloodTypes);
        waitUntil(() -> text(info, R.id.tv_bloodType).equals("AB型"));
        info.findViewById(R.id.modify_sex).performClick();
        // Item 1 of the gender dialog sets 女.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitUntil(() -> text(info, R.id.tv_friendGender).equals("女"));
        info.findViewById(R.id.modify_birthdate).performClick();
        settle(100);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 10 gives November and the screen shows
        // "1960-11-30".
        birthday.updateDate(1960, 10, 30);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(info, R.id.tv_friendBirthday).equals("1960-11-30"));
        info.findViewById(R.id.ll_Relation).performClick();
        ChooseRelationActivity relations = next(info, ChooseRelationActivity.class);
        ListView relationList = (ListView) relations.findViewById(R.id.list_departments);
        // Row 0 of the relation list gives 父亲, which the server wait below expects.
        relationList.getAdapter().getView(0, null, relationList).findViewById(R.id.ll_childDepartment).performClick();
        returnResult(info, relations);
        waitUntil(() -> serverMembers().getJSONObject(1).getString("relation").equals("父亲"));

        JSONObject member = serverMembers().getJSONObject(1);
        assertEquals("AB型 女 1960年11月30日", member.getString("blood_type") + " " + member.getString("gender") + " "
                + member.getString("birthday"));
        settle(200);
        FriendInfoActivity again = details(main, 1);
        assertEquals("AB型 女 1960-11-30 父亲", text(again, R.id.tv_bloodType) + " "
                + text(again, R.id.tv_friendGender) + " " + text(again, R.id.tv_friendBirthday) + " "
                + text(again, R.id.tv_friendRelation));
    }

    @Test
    public void headPhotoFromThePickerIsCroppedAndUploaded() throws Exception {
        signUp(MOBILE, "secret8");
        MainActivity main = personTab();
        FriendInfoActivity info = details(main, 0);
        File picked = File.createTempFile("picked", ".png");
        // A 300×200 image stands in the picker's place as the chosen photo.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);

        info.findViewById(R.id.riv_friendIcon).performClick();
        // Rather than running a picker, the test answers the request the details screen started
        // with RESULT_OK and the file path in the head_portrait extra.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("head_portrait", picked.getPath()));
        CropImageForFriendActivity crop = next(info, CropImageForFriendActivity.class);
        // Confirming the crop uploads the photo; the test waits for the crop screen to finish
        // before returning its result.
        crop.findViewById(R.id.okBtn).performClick();
        waitUntil(crop::isFinishing);
        returnResult(info, crop);

        String url = serverMembers().getJSONObject(0).getString("headshoturl");
        // The URL the server stores must match the one saved in the local family table.
        assertEquals(url, FamilyDao.queryAll(info).get(0).headshotUrl);
        try (InputStream served = new URL(url).openStream()) {
            BufferedImage square = ImageIO.read(served);
            // The served image is a 200×200 square, the shorter side of the 300×200 original.
            assertEquals(200, square.getWidth());
            assertEquals(200, square.getHeight());
        }
    }
}
