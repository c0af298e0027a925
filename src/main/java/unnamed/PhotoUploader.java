/*
 * Runs a photo upload through three forms that replace each other: a camera viewfinder, a name
 * entry field and a choice between two network routes, tracked by state 0, 1 and 2. startCamera
 * must run first, because the commands later close the player it opens. commandAction tells
 * commands apart by their label strings, keeps the snapshot and name in fields, builds uploadData
 * once, and starts a thread that runs the HTTP POST in run. A failed POST puts the network choice
 * back up, now with a give-up command, so the same body can be sent again by the other route.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

// Camera -> name prompt -> network choice -> HTTP upload pipeline.
public final class PhotoUploader implements CommandListener, Runnable {
    // Current UI form (camera viewfinder, name field, or network choice list).
    public Form form;
    // JSR-135 camera player + control used while the viewfinder is live.
    public Player player;
    public VideoControl videoControl = null;
    // Captured photo as PNG bytes; null until the shutter is pressed.
    public byte[] photoData;
    // Photo name typed by the user (validated to at least 4 chars before upload).
    public String photoName;
    // Index of the network the user picked: 0 = proxy (setting "photoproxy") route, 1 = direct.
    public int networkIndex;
    // Form state: 0 = camera, 1 = name entry, 2 = network choice.
    public byte state;
    // TextField for the photo name inside the naming form.
    public TextField nameField;
    // ChoiceGroup with the network list inside the upload-network form.
    public ChoiceGroup networkChoice;
    // Prepared POST body; null until buildPayload() succeeds.
    public byte[] uploadData;

    static {
        CalraRel.classLoaded("cv");
    }

    // Initialise the JSR-135 capture player, wrap it in a viewfinder Form, and show it.
    public final void startCamera() {
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            if (videoControl != null) {
                this.form = new Form("\u62cd\u7167");
                Item view;
                (view = (Item) this.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null)).setLayout(Item.LAYOUT_CENTER);
                this.form.append(view);
                this.form.addCommand(new Command("\u62cd\u7167", Command.OK, 1));
                this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
                this.form.setCommandListener(this);
                AppContext.showDisplayable(this.form);
                // The form is shown before the player starts, so the viewfinder has a place to
                // draw.
                this.player.start();
            }

            // If getControl returned null, this call throws, and the catch branch closes the
            // player and reports the failure.
            this.videoControl.setVisible(true);
        } catch (Exception e) {
            if (this.player != null) {
                this.player.close();
            }

            AppContext.showDisplayable(AppContext.instance);
            AppContext.messages
                    .addElement("<pmg>\u8c03\u7528\u7167\u50cf\u529f\u80fd\u5931\u8d25");
        }

        // state is set to 0 on both paths, even after a failure.
        this.state = 0;
    }

    // Dispatch form commands: take photo, name entry, network selection, and cancel paths.
    public final void commandAction(Command cmd, Displayable disp) {
        // The minimize command is handled before the form check, whatever screen it comes from.
        if (cmd == FakeDisplay.cmdMINIMIZE) {
            CalraRel.midletMinimized();
            return;
        }

        if (disp == this.form) {
            // back from the network choice returns to name entry; otherwise it cancels the upload
            if ("\u8fd4\u56de".equals(cmd.getLabel())) {
                if (this.state == 2) {
                    this.showNameInput("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", this.photoName);
                    return;
                }

                // Back from the camera or the name form releases the camera and returns to the
                // main canvas.
                this.player.close();
                AppContext.showDisplayable(AppContext.instance);
                AppContext.toastTimer = -1;
            } else if ("\u62cd\u7167".equals(cmd.getLabel())) {
                try {
                    // The snapshot is taken as a 160x120 PNG. The existing name, if any, is put
                    // back into the field.
                    this.photoData = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
                    this.showNameInput("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", this.photoName);
                    return;
                } catch (MediaException e) {
                    this.player.close();
                    AppContext.showDisplayable(AppContext.instance);
                    AppContext.messages.addElement("<pmg>\u5bf9\u4e0d\u8d77\uff0c\u62cd\u7167\u5931\u8d25");
                }
            } else if ("\u786e\u5b9a".equals(cmd.getLabel())) {
                this.photoName = this.nameField.getString();
                // Names under 4 characters ask again with a different prompt; the TextField itself
                // caps input at 16 characters.
                if (this.photoName.length() < 4) {
                    this.showNameInput("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01", this.photoName);
                    return;
                }

                // The first network choice starts on route 0 and has a back command rather than
                // give-up.
                this.showNetworkChoice("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5", 0, false);
                return;
            } else if ("\u53d1\u9001".equals(cmd.getLabel())) {
                // The player is closed here and never reopened, even if this upload fails later.
                this.networkIndex = this.networkChoice.getSelectedIndex();
                this.player.close();
                // The body is built only once, so a retry after a failed POST sends the same
                // bytes, and a name changed by going back to the name form is not included.
                if (this.uploadData == null) {
                    this.buildPayload();
                }

                // toastTimer is set to 1 while the upload thread runs; run sets it to -1 on
                // success.
                if (this.uploadData != null) {
                    AppContext.toastTimer = 1;
                    new Thread(this).start();
                } else {
                    AppContext.toastTimer = -1;
                    AppContext.messages.addElement("<pmg>\u51c6\u5907\u6570\u636e\u51fa\u73b0\u9519\u8bef");
                }

                AppContext.showDisplayable(AppContext.instance);
                return;
            } else if ("\u653e\u5f03".equals(cmd.getLabel())) {
                // Give-up appears only after a failed send; it leaves without sending.
                AppContext.toastTimer = -1;
                AppContext.showDisplayable(AppContext.instance);
            }
        }

    }

    // Replace the visible form with a single-field name-entry screen (max 16 chars).
    private void showNameInput(String title, String defaultValue) {
        this.form = new Form("");
        // Each call builds a new Form and TextField, so nameField always refers to the field on
        // screen.
        this.nameField = new TextField(title, "", 16, TextField.ANY);
        if (defaultValue != null) {
            this.nameField.setString(defaultValue);
        }

        this.form.append(nameField);
        this.form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        this.form.setCommandListener(this);
        AppContext.showDisplayable(this.form);
        this.state = 1;
    }

    // Show a ChoiceGroup with the two network routes; pre-select `currentIndex`.
    private void showNetworkChoice(String title, int currentIndex, boolean showGiveUp) {
        this.form = new Form("");
        // Route 0 goes through the "photoproxy" host; route 1 opens the "photo" URL directly.
        this.networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, new String[]{"\u7f51\u7edcA",
                "\u7f51\u7edcB"}, null);
        // Both entries are set explicitly so that only currentIndex is selected in the exclusive
        // group.
        this.networkChoice.setSelectedIndex(0, currentIndex == 0);
        this.networkChoice.setSelectedIndex(1, currentIndex == 1);
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("\u53d1\u9001", Command.OK, 1));
        // A retry after a failure offers give-up in place of back.
        if (showGiveUp) {
            this.form.addCommand(new Command("\u653e\u5f03", Command.BACK, 1));
        } else {
            this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        }

        this.form.setCommandListener(this);
        AppContext.showDisplayable(this.form);
        this.state = 2;
    }

    // Parse the 'photo' setting into a host + path, POST uploadData over HTTP, and
    // either resume the main screen on success or re-show the network choice on error.
    public final void run() {
        // Runs on its own thread, started from the send command; it needs uploadData to be
        // non-null.
        String photoSetting = AppContext.getSetting("photo");
        // Parse the "http://host/path/..." setting into host and path slices.
        String host;
        int slashAfterScheme;
        if ((slashAfterScheme = photoSetting.indexOf("/", 8)) > 0) {
            host = photoSetting.substring(7, slashAfterScheme);
        } else {
            host = photoSetting.substring(7);
        }

        String path = slashAfterScheme > 0 ? photoSetting.substring(slashAfterScheme) : "/";
        String target = "http://" + AppContext.getSetting("photoproxy") + path; // the carrier proxy (setting "photoproxy", once 10.0.0.172:80); host is forwarded via X-Online-Host below
        HttpConnection connection = null;
        OutputStream outputStream = null;
        AppContext.toastTimer = 1;

        try {
            // Route 0 connects to the proxy and passes the real host in the X-Online-Host header.
            if (this.networkIndex == 0) {
                connection = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
                connection.setRequestProperty("X-Online-Host", host);
            } else {
                connection = (HttpConnection) Connector.open(photoSetting, Connector.READ_WRITE, true);
            }

            PhotoUploader.setPostHeaders(connection);
            // Content-Length is set before the output stream is opened, because headers cannot
            // change once the body is being written.
            connection.setRequestProperty("Content-Length", "" + this.uploadData.length);
            outputStream = connection.openOutputStream();
            outputStream.write(this.uploadData);
            outputStream.close();
            int statusCode;
            // Only a 2xx response counts as success. Any other code, or an exception, puts the
            // network choice back up with the last route pre-selected.
            if ((statusCode = connection.getResponseCode()) >= 200 && statusCode < 300) {
                AppContext.showDisplayable(AppContext.instance);
                AppContext.toastTimer = -1;
                AppContext.messages.addElement("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
                return;
            }

            this.showNetworkChoice("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
        } catch (Exception e) {
            e.printStackTrace();
            this.showNetworkChoice("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
        } finally {
            // Each close is wrapped in its own try, so a failure closing the stream still lets the
            // connection close. The stream was already closed on the normal path.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }

        }

    }

    // POST headers for the octet-stream body.
    private static void setPostHeaders(HttpConnection connection) throws IOException {
        // The body is raw bytes, so it is sent as application/octet-stream with Content-Length set
        // by the caller.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "text/plain");
    }

    // Upload body: [usr][0x1D][pwd][0x1A][photoName][NUL][len16 LE][png bytes].
    private void buildPayload() {
        // If either the "usr" or the "pwd" setting is missing, uploadData stays null and the send
        // command shows an error message.
        String username = AppContext.getSetting("usr");
        String password = AppContext.getSetting("pwd");
        if (username != null && password != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            try {
                byteStream.write(username.getBytes("UTF-8"));
                // Single control bytes 29 and 26 separate user, password and name, and a 0 byte
                // ends the name.
                byteStream.write(29);
                byteStream.write(password.getBytes("UTF-8"));
                byteStream.write(26);
                byteStream.write(this.photoName.getBytes("UTF-8"));
                byteStream.write(0);
                // Photo length in 2 bytes, low byte first: 5000 (0x1388) is written as 0x88 then
                // 0x13. Only the low 16 bits of the length fit.
                byteStream.write(this.photoData.length & 255);
                byteStream.write(this.photoData.length >> 8 & 255);
                byteStream.write(this.photoData);
                this.uploadData = byteStream.toByteArray();
                // The assembled array is passed to AppContext.chainXorBytes before it is used as
                // the request body.
                AppContext.chainXorBytes(this.uploadData);
            } catch (Exception e) {
                // Any exception while encoding or writing leaves no body, which the send command
                // reports.
                this.uploadData = null;
            }
        } else {
            this.uploadData = null;
        }
    }

    /**
     * Reports the same "cv" tag as the static initializer.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cv");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
