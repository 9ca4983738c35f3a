/*
 * Stand-in for the portal's session and home endpoints: check_logged, process_login, home_text
 * and generate_access_code (a QR code image made with zxing, valid for a number of seconds).
 */
package portal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the session and home endpoints from the portal's account maps. At startup it seeds two
 * heading/text blocks and one image block, and stores a green square PNG under
 * home/<r_c_id>/gate.png. A login whose username and password match returns user() through
 * newSession, whose id the dispatcher sets as a cookie. generate_access_code keeps a random
 * eight-digit code and returns it as a base64 zxing QR PNG with the set validity.
 */
public class Session {

    private final PortalServer portal;

    /** The home text blocks: [heading, text] pairs and [image file name] entries. */
    public JSONArray home_text = new JSONArray();
    public int access_code_validity = 30;
    /** The last access code handed out. */
    public String access_code;

    Session(PortalServer portal) {
        this.portal = portal;
        try {
            home_text.put(new JSONArray().put("Welcome").put("The gate opens for residents with an access code."));
            home_text.put(new JSONArray().put("Office hours").put("Monday to Friday, 9:00 to 17:00."));
            home_text.put(new JSONArray().put("gate.png"));
            portal.images.put("home/" + portal.record.get("r_c_id") + "/gate.png", png(square(64, 0x2E7D32)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        portal.on("check_logged", call -> call.logged ? user() : PortalServer.fail("Not logged in"));
        portal.on("process_login", this::login);
        portal.on("home_text", call -> PortalServer.ok().put("count", 1).put("record", new JSONObject().put("pt_text", home_text)));
        portal.on("generate_access_code", call -> {
            access_code = String.format("%08d", new Random().nextInt(100000000));
            return PortalServer.ok().put("barcode_img_str", Base64.getEncoder().encodeToString(png(qr(access_code)))).put("validity", access_code_validity);
        });
    }

    private JSONObject login(PortalServer.Call call) throws JSONException {
        if (!call.get("username").equals(portal.record.get("r_username")) || !call.get("password").equals(portal.password)) {
            return PortalServer.fail("Wrong username or password");
        }
        return portal.newSession(user());
    }

    /** The data object that User.setUserRecord reads. */
    private JSONObject user() throws JSONException {
        return PortalServer.ok()
            .put("record", new JSONObject((Map<?, ?>) portal.record))
            .put("r_data_vars", new JSONObject((Map<?, ?>) portal.data_vars))
            .put("granted_perms", portal.json(portal.granted_perms))
            .put("permission_list", portal.json(portal.permission_list))
            .put("has_all_perms", portal.has_all_perms)
            .put("live_response_window", portal.live_response_window);
    }

    private static BufferedImage qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }

    /** A plain square of one colour, for stored images. */
    public static BufferedImage square(int size, int rgb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) image.setRGB(x, y, rgb);
        }
        return image;
    }

    public static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
