/*
 * Checks the SDK's sharing features by what Android would be asked to start, reading launched
 * intents, dialogs, toasts and sensor listeners through Robolectric shadows. Most tests start
 * Ann's session, take a campaign through the base class, call an invite or share method, then read
 * the next started intent and the request the SDK sends to record it. Product sharing moves from
 * Ann's device to Ben's with leaveDevice and setReferrerKey, then checks the attribution results
 * saved in preferences. The QR code is checked by decoding the bitmap with ZXing, the shake
 * detector by feeding accelerometer events, and CyveRiaFileProvider by the content URI it builds.
 */
package com.cyveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 21 to 25: invites, product sharing, the QR code, ShakeDetector, WhiteLabel and CyveRiaFileProvider.
 */
public class SharingTest extends SdkTestBase {

    /**
     * Needs a started session, as getCampaigns returns campaigns only then.
     */
    private CampaignDetail wom() {
        return campaigns(Constants.GrowthHackType.Word_of_Mouth).get(0);
    }

    private Intent startedActivity() {
        // getNextStartedActivity takes the intent off Robolectric's list, so each call reads the
        // next launch and gives null when there is none.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void invokeInviteSharesTheCampaignWithTheAppAndRecordsIt() {
        // Adds an app answering ACTION_SEND with text/plain, so the invite can be sent straight to
        // its package.
        installShareApp("com.whatsapp", "WhatsApp");
        startSession(user("Ann"));
        CampaignDetail campaign = wom();
        sdk.invokeInvite(campaign.allSocialItems.get(0));
        Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getComponent().getPackageName());
        // The text ends with the share URL, a "/5" suffix and a trailing space, all compared
        // exactly.
        assertEquals("Try Cyveria Example with my link " + campaign.shareUrl + "/5 ", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sdk.currentRequest instanceof ShareRequest);
        settle();
        // After settle, nothing is kept in failed_requests, so the ShareRequest succeeded.
        assertNull(sdk.prefs.preferences.getString("failed_requests", null));
    }

    @Test
    public void invokeInviteToContactsAndCopy() {
        startSession(user("Ann"));
        CampaignDetail campaign = wom();
        ArrayList<String> phones = new ArrayList<>(List.of("111", "222"));
        // Only phone numbers are given; the item and email list are null.
        sdk.invokeInvite(null, phones, null);
        Intent sms = startedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The numbers are joined with "; " into a single sms URI.
        assertEquals(Uri.parse("sms:111; 222"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").contains(campaign.shareUrl));
        settle();

        // Only an email list is given, so a mailto intent carries the addresses in EXTRA_EMAIL.
        sdk.invokeInvite(null, null, new ArrayList<>(List.of("bob@example.com")));
        Intent mail = startedActivity();
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        settle();

        // A copy starts nothing, and is recorded as a CustomLink share.
        sdk.copiedToClipboard();
        assertNull(startedActivity());
        assertTrue(sdk.currentRequest instanceof ShareRequest);
        assertEquals("1", sdk.currentRequest.params.optString("socialActionId"));
    }

    @Test
    public void productShareAttributionAndItsData() throws Exception {
        installShareApp("com.whatsapp", "WhatsApp");
        startSession(user("Ann"));
        CampaignDetail campaign = campaigns(Constants.GrowthHackType.Product_Sharing).get(0);
        ProductDetails shoes = new ProductDetails();
        shoes.productCode = "P100";
        shoes.productName = "Red shoes";
        shoes.productCategory = "shoes";
        // The product text takes its name from PRODUCT_NAME in the JSON passed in.
        sdk.invokeProductShare(campaign.allSocialItems.get(0), true, shoes, new JSONObject().put("PRODUCT_NAME", "Red shoes"));
        // The product link joins the campaign's short code and the product code with a hyphen.
        assertEquals("Look at Red shoes : https://r.sharelink.example/" + campaign.shortCode + "-P100/5 ",
                startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // A product share is recorded with a ClickRequest, not a ShareRequest.
        assertTrue(sdk.currentRequest instanceof ClickRequest);
        String annClick = campaign.shortCode;
        String annCode = campaign.referralCode;
        // What leaveDevice returns is not needed; Ben starts on a device with none of Ann's state.
        leaveDevice();

        // Ben opens Ann's product link.
        CyveRia.setReferrerKey(context, "avclk=" + annClick + "-" + annCode + "&pcode=P100");
        startSession(user("Ben"));
        AtomicReference<JSONObject> attribution = new AtomicReference<>();
        sdk.checkProductAttribution((response, error) -> attribution.set(response));
        await(() -> attribution.get() != null);
        assertEquals("P100", attribution.get().getString("productCode"));
        // prod_attr_check_done is saved, which makes the later check refused.
        assertTrue(sdk.prefs.preferences.getBoolean("prod_attr_check_done", false));

        AtomicReference<JSONObject> data = new AtomicReference<>();
        sdk.getProductAttributionData("P100", data::set);
        assertEquals("Red shoes", data.get().getString("productName"));
        // Later attributions go first, and the earlier one is still found after them.
        for (String code : List.of("P200", "P300"))
            DeviceUtils.getInstance(context).saveAttributionResult(sdk.prefs, new JSONObject().put("productCode", code));
        // After two more attribution results are saved, P100's data is still found.
        data.set(null);
        sdk.getProductAttributionData("P100", data::set);
        assertEquals("Red shoes", data.get().getString("productName"));

        AtomicReference<String> again = new AtomicReference<>();
        sdk.checkProductAttribution((response, error) -> again.set(error));
        // The repeated check is refused at once with an error, without a request.
        assertEquals("Attribution done already", again.get());

        // A click id that the app gives goes out with the attribution.
        settle();
        sdk.recordProductAttribution(annClick, null);
        // The click id given by the app is sent in the request's clickid parameter.
        assertEquals(annClick, sdk.currentRequest.params.optString("clickid"));
    }

    @Test
    public void productSharingRewardRules() throws Exception {
        startSession(user("Ann"));
        // A null type loads every campaign, so the product sharing rules are present for the
        // synchronous reward lookups.
        campaigns(null);
        JSONObject names = new JSONObject().put("PRODUCT_NAME", "Red shoes");
        JSONObject both = sdk.getProductSharingReward("SKU-100", "shoes", 150, null, names);
        assertTrue(both.getBoolean("has_referrer_reward"));
        assertTrue(both.getBoolean("has_friend_reward"));
        assertEquals("50", both.getJSONObject("referrer_reward").getString("Purchase"));
        assertEquals("10", both.getJSONObject("friend_reward").getString("Purchase"));
        // The product name is placed with a space on each side inside the message, giving the
        // double spaces.
        assertEquals("Share  Red shoes  and earn points when a friend buys it.", both.getString("invite_msg"));
        // Excluded by "contains SALE"; another category; under the minimum value.
        assertFalse(sdk.getProductSharingReward("SKU-SALE", "shoes", 150, null, names).getBoolean("has_referrer_reward"));
        assertFalse(sdk.getProductSharingReward("SKU-100", "hats", 150, null, names).getBoolean("has_referrer_reward"));
        // 99 is below the minimum value, so no friend reward, but welcome_msg is still built.
        JSONObject none = sdk.getProductSharingReward("SKU-100", "shoes", 99, null, names);
        assertFalse(none.getBoolean("has_friend_reward"));
        assertEquals("Your friend shared  Red shoes  with you.", none.getString("welcome_msg"));
        // A value is put in as it is written, a price's dollar sign included.
        names.put("PRODUCT_NAME", "Red shoes at $20");
        assertEquals("Your friend shared  Red shoes at $20  with you.",
                sdk.getProductSharingReward("SKU-100", "shoes", 99, null, names).getString("welcome_msg"));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // One ARGB int per pixel, read row by row; a width × height bitmap fills width × height
        // entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrCodeBitmapDialogSaveAndShare() throws Exception {
        startSession(user("Ann"));
        AtomicReference<Bitmap> qr = new AtomicReference<>();
        sdk.getQRCodeBitmap(300, (bitmap, error) -> qr.set(bitmap));
        await(() -> qr.get() != null);
        // The QR image must decode to the Word_of_Mouth campaign's qrShareUrl.
        assertEquals(sdk.getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, sdk.campaigns).qrShareUrl, decode(qr.get()));

        // showQRCode needs a started activity to show its dialog on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.showQRCode(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QrCodeDialog);
        assertTrue(dialog.isShowing());
        View save = dialog.findViewById(R.id.cyveria_qr_save);
        // Save is enabled only once the image is ready, so await runs the looper until then.
        await(save::isEnabled);
        assertNotNull(((ImageView) dialog.findViewById(R.id.cyveria_qr_image)).getDrawable());

        save.performClick();
        // The image is saved under QrImageSharer.FILE_NAME in the activity's external Pictures
        // folder.
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), QrImageSharer.FILE_NAME);
        assertTrue(saved.length() > 0);

        dialog.findViewById(R.id.cyveria_qr_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The image goes out as a content URI from the app's provider authority, not as a file
        // path.
        assertEquals("com.cyveria.sample.provider", uri.getAuthority());
    }

    @Test
    public void qrCodeNeedsASize() {
        AtomicReference<String> error = new AtomicReference<>();
        sdk.getQRCodeBitmap(0, (bitmap, e) -> error.set(e));
        // A size of zero is refused synchronously, before any work starts.
        assertEquals("QR code size must be greater than zero.", error.get());
    }

    @Test
    public void shakeInTestModeSendsTheDebugModeRequest() throws Exception {
        // TestMode set in the manifest metadata makes the session register the shake detector.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putBoolean("com.cyveria.sdk.TestMode", true);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer added to the sensor manager, there would be no sensor to listen
        // to.
        shadowOf(sensors).addSensor(accelerometer);
        startSession(user("Ann"));
        assertTrue(ShakeDetector.registered);
        // Sends at most 7 events alternating +20 and -20 on all three axes, 120 ms apart in real
        // time, stopping once a DebugModeRequest becomes current.
        for (int i = 0; i < 7 && !(sdk.currentRequest instanceof DebugModeRequest); i++) {
            float g = i % 2 == 0 ? 20f : -20f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{g, g, g}).build());
            Thread.sleep(120);
        }
        assertTrue(sdk.currentRequest instanceof DebugModeRequest);
        settle();
        // The toast is shown only once the request's answer has been handled, which settle waits
        // for.
        assertEquals("Your device started in debug mode.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whiteLabelOpensItsPageAndTheFileProviderSharesFiles() throws Exception {
        startSession(user("Ann"));
        // The session saves is_white_label from its answer.
        assertTrue(sdk.prefs.preferences.getBoolean("is_white_label", false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WhiteLabel label = new WhiteLabel(activity);
        assertNotNull(label.getBackground());
        // A touch that ends with ACTION_UP opens the page.
        label.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page URL carries the app's package name as utm_source.
        assertEquals("https://www.referral-sdk.example/?utm_source=com.cyveria.sample", page.getDataString());

        File image = new File(context.getCacheDir(), "share.png");
        assertTrue(image.createNewFile());
        Uri uri = sdk.getFileProviderUri(image.getPath(), "com.cyveria.sample.provider");
        // A file in the cache folder maps to the provider's cyveria_cache path.
        assertEquals("content://com.cyveria.sample.provider/cyveria_cache/share.png", uri.toString());
    }
}
