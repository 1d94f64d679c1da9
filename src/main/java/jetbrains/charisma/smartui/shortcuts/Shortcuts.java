/*
 * Jackson-bound model of a shortcut set as JSON: a titled list of named shortcuts, each holding
 * variants that pair a key stroke with OS and browser name lists. ShortcutsUtil.readShortcuts
 * fills it from a stream, and ShortcutsUtil.exportCurrent builds it from the live key container
 * through ShortcutsDecoderEncoder. JSON property names come from the public getter and setter
 * pairs, since the "my"-prefixed fields are private and have no annotations.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Fixes the order of properties when written as JSON: title first, then the shortcut list.
 */
@JsonPropertyOrder({
    "title",
    "shortcuts"
})
public class Shortcuts {

    private String myTitle;
    private List<Shortcut> myShortcuts;

    public String getTitle() {
        return myTitle;
    }

    public void setTitle(String value) {
        this.myTitle = value;
    }

    public List<Shortcut> getShortcuts() {
        return myShortcuts;
    }

    public void setShortcuts(List<Shortcut> value) {
        this.myShortcuts = value;
    }

    // One named shortcut; the name is the key used to find the matching keystroke in the key
    // container when importing.
    @JsonPropertyOrder({
        "name",
        "variants"
    })
    public static class Shortcut {

        private String myName;
        private List<Variant> myVariants;

        public String getName() {
            return myName;
        }

        public void setName(String value) {
            this.myName = value;
        }

        public List<Variant> getVariants() {
            return myVariants;
        }

        public void setVariants(List<Variant> value) {
            this.myVariants = value;
        }
    }

    // One binding of a shortcut. An empty os or browser list round-trips as empty: decoding turns
    // it into a single null entry, and encoding drops null entries.
    @JsonPropertyOrder({
        "keyStroke",
        "os",
        "browser"
    })
    public static class Variant {

        // If this is null when decoding, the variant is skipped and adds no mapping.
        private KeyStroke myKeyStroke;
        private List<String> myOs;
        private List<String> myBrowser;

        public KeyStroke getKeyStroke() {
            return myKeyStroke;
        }

        public void setKeyStroke(KeyStroke value) {
            this.myKeyStroke = value;
        }

        public List<String> getOs() {
            return myOs;
        }

        public void setOs(List<String> value) {
            this.myOs = value;
        }

        public List<String> getBrowser() {
            return myBrowser;
        }

        public void setBrowser(List<String> value) {
            this.myBrowser = value;
        }

    }

    // Modifier flags, key code and display names of one key stroke, in the JSON field order listed
    // here.
    @JsonPropertyOrder({
        "alt",
        "ctrl",
        "meta",
        "shift",
        "keyCode",
        "name",
        "macName"
    })
    public static class KeyStroke {

        private boolean myAlt;
        private boolean myCtrl;
        private boolean myMeta;
        private boolean myShift;
        // Zero makes the decoder ignore name and macName.
        private int myKeyCode;
        private String myName;
        // When null on import, the key's name is used in its place.
        private String myMacName;

        public boolean getAlt() {
            return myAlt;
        }

        public void setAlt(boolean value) {
            this.myAlt = value;
        }

        public boolean getCtrl() {
            return myCtrl;
        }

        public void setCtrl(boolean value) {
            this.myCtrl = value;
        }

        public boolean getMeta() {
            return myMeta;
        }

        public void setMeta(boolean value) {
            this.myMeta = value;
        }

        public boolean getShift() {
            return myShift;
        }

        public void setShift(boolean value) {
            this.myShift = value;
        }

        public int getKeyCode() {
            return myKeyCode;
        }

        public void setKeyCode(int value) {
            this.myKeyCode = value;
        }

        public String getName() {
            return myName;
        }

        public void setName(String value) {
            this.myName = value;
        }

        public String getMacName() {
            return myMacName;
        }

        public void setMacName(String value) {
            this.myMacName = value;
        }

    }

}
