package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One private conversation: the messages exchanged with one other player, kept by
 * ChatTagHandler as one record of the RMS store "imkop".
 * Record: userId, nickname, label, the entry count (int), then each entry's time, text and
 * unread flag, every string written with writeUTF. unread, latestTime and earliestTime are not
 * written: load works them out from the entries.
 */
public final class ChatGroup {
    public String userId;
    public String nickname;
    public String label;
    // String[3] {time, text, unread "1"/"0"}, in the order they came
    public Vector entries;
    public int unread;
    // the newest message time; the conversations are ordered by it
    public long latestTime;
    // the lowest local reply time (replies count down from 0), 0 when there is none
    public long earliestTime;
    public int recordId;
    // true when the conversation has a record of its own in the store
    public boolean stored;

    /**
     * load adds to unread, latestTime and earliestTime without resetting them, so call it only on
     * a fresh ChatGroup.
     */
    public final void load(byte[] data, int recordId) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        userId = in.readUTF();
        nickname = in.readUTF();
        label = in.readUTF();
        entries = new Vector();
        for (int i = in.readInt(); i > 0; i--) {
            String[] entry = new String[3];
            entry[0] = in.readUTF();
            entry[1] = in.readUTF();
            entry[2] = in.readUTF();
            entries.addElement(entry);
            // The time string must parse as a long. A malformed one throws NumberFormatException
            // and leaves the object only partly filled.
            long time = Long.parseLong(entry[0]);
            if (time > latestTime) {
                latestTime = time;
            }
            // earliestTime starts at 0, so only negative times can lower it.
            if (time < earliestTime) {
                earliestTime = time;
            }
            if ("1".equals(entry[2])) {
                unread++;
            }
        }
        this.recordId = recordId;
        stored = true;
    }

    /**
     * Writes the same layout load reads. Each entry must be a String[3] with no null element,
     * since writeUTF throws on null.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(userId);
        out.writeUTF(nickname);
        out.writeUTF(label);
        out.writeInt(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            out.writeUTF(entry[0]);
            out.writeUTF(entry[1]);
            out.writeUTF(entry[2]);
        }
        return bytes.toByteArray();
    }
}
