/*
 * Tests the push library's classes directly under Robolectric, with no server: message dispatch
 * and logging in MessageService, the tag length limit, ApiResult's parsing and fallbacks, the
 * pixels CloseButton draws, and MessageItem equality.
 */
package com.umeng.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.umeng.message.common.api.ApiClient;
import com.umeng.message.entity.MessageData;
import com.umeng.message.entity.MessageItem;
import com.umeng.message.tag.TagValidator;
import com.umeng.message.view.CloseButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UmengFilesTest {

    @Test
    public void messageServiceHandsTheIntentToOnMessageThenLogsTheBody() {
        final Intent[] handed = new Intent[1];
        MessageService service = new MessageService() {
            @Override
            public void onMessage(Context context, Intent intent) {
                handed[0] = intent;
            }
        };
        Intent intent = new Intent().putExtra("body", "{\"title\":\"t\"}");
        service.onHandleIntent(intent);
        // Checks for the same instance, not an equal copy: onHandleIntent hands the Intent through
        // unchanged. The first log line under tag MessageService is "message:" followed by the
        // body.
        assertTrue(handed[0] == intent);
        assertTrue(ShadowLog.getLogsForTag("MessageService").get(0).msg.equals("message:{\"title\":\"t\"}"));
    }

    @Test
    public void tagValidatorRefusesBlankAndOverlongTags() {
        TagValidator validator = new TagValidator();
        // 257 characters, one more than the 256 accepted below, so the limit is checked on both
        // sides.
        char[] tag = new char[257];
        Arrays.fill(tag, 'a');
        assertFalse(validator.isValid(null));
        assertFalse(validator.isValid("  "));
        assertFalse(validator.isValid(new String(tag)));
        assertTrue(validator.isValid(new String(tag, 0, 256)));
    }

    @Test
    public void apiResultReadsTheReplyAndFallsBackWhenKeysAreMissing() throws Exception {
        // The keys success, remain and errors feed the fields status, remaining and errors, and
        // toString gives back the reply's JSON.
        JSONObject reply = new JSONObject("{\"success\":\"ok\",\"remain\":3,\"errors\":\"none\"}");
        ApiClient.ApiResult result = new ApiClient.ApiResult(reply);
        assertEquals("ok", result.status);
        assertEquals(3, result.remaining);
        assertEquals("none", result.errors);
        assertEquals(reply.toString(), result.toString());
        ApiClient.ApiResult empty = new ApiClient.ApiResult(new JSONObject());
        // With no keys present, the status falls back to STATUS_FAIL and remaining falls back to
        // zero.
        assertEquals(ApiClient.STATUS_FAIL, empty.status);
        assertEquals(0, empty.remaining);
        assertEquals("", empty.errors);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void closeButtonDrawsABlackCircleWithAWhiteCrossInsideItsInset() {
        CloseButton button = new CloseButton(RuntimeEnvironment.getApplication());
        button.layout(0, 0, 40, 30);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        // Radius 30 / 2 - 1 dp inset = 14 around (20, 15); the cross runs along the diagonals.
        assertEquals(Color.WHITE, bitmap.getPixel(20, 15));
        // (20, 23) is 8 px below the centre, inside radius 14 and off both diagonals, so it shows
        // the circle's fill.
        assertEquals(Color.BLACK, bitmap.getPixel(20, 23));
        // (3, 15) is 17 px left of the centre, beyond radius 14, so nothing is drawn there.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 15));
    }

    @Test
    public void messageItemsAreEqualByIdAlone() {
        MessageItem item = new MessageItem(1, new MessageData());
        // These are equal although one payload is null, because only the id counts; the next line
        // shows that a different id with the same payload is not equal.
        assertEquals(item, new MessageItem(1, null));
        assertNotEquals(item, new MessageItem(2, item.item));
        assertFalse(item.equals(null));
    }
}
