/*
 * Checks the QR card of a user who signed up with another user's recommend number.
 * signUpRecommended first registers another user and reads that user's recommend number. It then
 * registers MOBILE through the API with that number and saves its sign-in, so the app starts as
 * MOBILE. The test then checks that the QR entry is visible on the person tab, that the card shows
 * the recommend number and mobile, and that the served QR image decodes to that number.
 */
package com.dalrolor.family;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.common.utils.LoginStore;
import com.dalrolor.dao.UserDao;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.ZxingCardActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

/** Person tab → the QR image: my QR card, a QR code of the user's recommend number served by the replacement. */
public class QrCardTest extends FamilyScreenTest {

    /** Registers and signs in MOBILE with the recommend number of a user registered before, as after a scan. */
    private void signUpRecommended() throws Exception {
        signUp("13800138018", "secret8");
        // After this signUp, the stored user is the earlier user, so this reads that user's
        // recommend number.
        String recommender = UserDao.getUser(RuntimeEnvironment.getApplication()).recommendNumber;
        ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);
        String password = PasswordEncoder.encode("secret8");
        Reply reply = new Reply() { };
        // The mobile is encrypted and URL-encoded for the code request; registration then uses the
        // code the backend last issued for MOBILE.
        api.getRegisterCode(URLEncoder.encode(Encryptor.encrypt(MOBILE), "utf-8"), reply);
        reply.await();
        reply = new Reply() { };
        api.register(MOBILE, backend.lastCode(MOBILE), password, recommender, reply);
        reply.await();
        reply = new Reply() { };
        api.login(MOBILE, password, reply);
        // Saving the login reply and password lets personTab start the app as MOBILE.
        LoginStore.saveLoginInfo(RuntimeEnvironment.getApplication(), reply.await(), password);
    }

    @Test
    public void qrCardShowsTheServedQrCodeOfTheRecommendNumber() throws Exception {
        signUpRecommended();
        MainActivity main = personTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.twoimage).getVisibility());

        main.findViewById(R.id.twoimage).performClick();
        ZxingCardActivity card = next(main, ZxingCardActivity.class);
        // The stored user is now MOBILE, so this is MOBILE's own recommend number.
        String number = UserDao.getUser(card).recommendNumber;
        assertEquals(number + " " + MOBILE, text(card, R.id.textview3) + " " + text(card, R.id.textview1));
        ImageView qr = (ImageView) card.findViewById(R.id.zxing_image);
        // The QR image loads asynchronously, so the test waits for a bitmap drawable.
        waitUntil(() -> qr.getDrawable() instanceof BitmapDrawable);

        BufferedImage served = ImageIO.read(new URL(UserDao.getUser(card).recommendQrCodeUrl));
        // getRGB with a scan size equal to the width gives packed ARGB pixels, row by row, which
        // is the layout RGBLuminanceSource reads.
        int[] pixels = served.getRGB(0, 0, served.getWidth(), served.getHeight(), null, 0, served.getWidth());
        assertEquals(number, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(served.getWidth(), served.getHeight(), pixels)))).getText());
    }
}
