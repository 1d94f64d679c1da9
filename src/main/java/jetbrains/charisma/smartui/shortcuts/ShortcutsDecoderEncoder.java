/*
 * Converts between the JSON model in Shortcuts and the runtime LocalizedKeyStroke objects held by
 * the "keyContainer" bean. getLocalizedKeyStroke finds an existing keystroke by shortcut name and
 * replaces its mappings with ones built from the JSON variants, and getShortcut does the reverse
 * for export. OS and browser names travel as lower-case strings in JSON and as enum constants at
 * runtime, and the private helpers map between them.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.IKey;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStrokeMapping;
import jetbrains.mps.webr.htmlComponent.runtime.Key;
import jetbrains.mps.webr.htmlComponent.runtime.KeyCode;
import jetbrains.mps.webr.htmlComponent.runtime.KeyStrokeMapping;
import jetbrains.mps.webr.htmlComponent.runtime.KeyType;
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ShortcutsDecoderEncoder {

    /**
     * Upper-cases the name so the lower-case strings written by getShortcut match the enum
     * constant names. Any failure, including an unknown name, yields UserOS.UNKNOWN instead of an
     * exception.
     */
    private static UserOS decodeOS(String os) {
        try {
            return UserOS.valueOf(os.toUpperCase());
        }
        catch (Exception e) {
            return UserOS.UNKNOWN;
        }
    }

    /**
     * Same mapping as decodeOS, but for browsers, falling back to UserBrowser.UNKNOWN.
     */
    private static UserBrowser decodeBrowser(String browser) {
        try {
            return UserBrowser.valueOf(browser.toUpperCase());
        }
        catch (Exception e) {
            return UserBrowser.UNKNOWN;
        }
    }

    private static KeyType decodeKeyType(boolean keyType) {
        if (keyType) {
            return KeyType.TRUE;
        }
        return KeyType.FALSE;
    }

    /**
     * Returns null when the container has no keystroke with the shortcut's name, so callers can
     * skip unknown shortcuts. Otherwise it sets the new mappings on the object the container
     * returned, and gives that object back.
     */
    public static LocalizedKeyStroke getLocalizedKeyStroke(Shortcuts.Shortcut shc) {
        LocalizedKeyStroke lks = (LocalizedKeyStroke) ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke(shc.getName());
        if (lks == null) {
            return null;
        }
        List<IKeyStrokeMapping> ksms = ListSequence.fromList(new ArrayList<IKeyStrokeMapping>());
        for (Shortcuts.Variant variant : shc.getVariants()) {
            KeyStrokeMapping ksm = new KeyStrokeMapping();
            List<UserOS> oses = ListSequence.fromList(new ArrayList<UserOS>());
            if (ListSequence.fromList(variant.getOs()).isNotEmpty()) {
                for (String os : variant.getOs()) {
                    oses.add(decodeOS(os));
                }
            }
            else {
                // An empty OS list becomes one null entry; getShortcut skips nulls, so it exports
                // again as an empty list.
                oses.add(null);
            }
            ksm.setOses(oses);
            List<UserBrowser> browsers = ListSequence.fromList(new ArrayList<UserBrowser>());
            if (ListSequence.fromList(variant.getBrowser()).isNotEmpty()) {
                for (String browser : variant.getBrowser()) {
                    browsers.add(decodeBrowser(browser));
                }
            }
            else {
                browsers.add(null);
            }
            ksm.setBrowsers(browsers);
            Shortcuts.KeyStroke ks = variant.getKeyStroke();
            if (ks == null) {
                continue;
            }
            Key key = new Key();
            key.setAlt(decodeKeyType(ks.getAlt()));
            key.setCtrl(decodeKeyType(ks.getCtrl()));
            key.setMeta(decodeKeyType(ks.getMeta()));
            key.setShift(decodeKeyType(ks.getShift()));
            KeyCode keyCode = new KeyCode();
            keyCode.setCode(ks.getKeyCode());
            // With key code 0, the KeyCode gets no name or macName. Otherwise macName falls back
            // to the name: name "Enter" with macName null gives macName "Enter".
            if (ks.getKeyCode() != 0) {
                keyCode.setName(ks.getName());
                keyCode.setMacName((ks.getMacName() == null ? keyCode.getName() : ks.getMacName()));
            }
            key.setKeyCode(keyCode);
            ksm.setKey(key);
            ListSequence.fromList(ksms).addElement(ksm);
        }
        // Replaces all existing mappings; a shortcut with no usable variants leaves the keystroke
        // with an empty mapping list.
        lks.setMappings(ksms);
        return lks;
    }

    public static Shortcuts.Shortcut getShortcut(LocalizedKeyStroke lks) {
        Shortcuts.Shortcut shc = new Shortcuts.Shortcut();
        shc.setName(lks.getName());
        shc.setVariants(ListSequence.fromList(new ArrayList<Shortcuts.Variant>()));
        for (IKeyStrokeMapping ksm : lks.getMappings()) {
            Shortcuts.Variant variant = new Shortcuts.Variant();
            variant.setOs(ListSequence.fromList(new ArrayList<String>()));
            // The mapping is cast to KeyStrokeMapping to reach its OS list; null entries are left
            // out of the exported list.
            for (UserOS os : asKeyStrokeMappingForOses(ksm, KeyStrokeMapping.class).getOses()) {
                if (os != null) {
                    variant.getOs().add(os.toString().toLowerCase());
                }
            }
            variant.setBrowser(ListSequence.fromList(new ArrayList<String>()));
            for (UserBrowser browser : asKeyStrokeMappingForBrowsers(ksm, KeyStrokeMapping.class).getBrowsers()) {
                if (browser != null) {
                    variant.getBrowser().add(browser.toString().toLowerCase());
                }
            }
            Shortcuts.KeyStroke keyStroke = new Shortcuts.KeyStroke();
            IKey key = ksm.getKey();
            // Only KeyType.TRUE exports as true; any other value becomes false.
            keyStroke.setAlt(key.getAlt().equals(KeyType.TRUE));
            keyStroke.setCtrl(key.getCtrl().equals(KeyType.TRUE));
            keyStroke.setMeta(key.getMeta().equals(KeyType.TRUE));
            keyStroke.setShift(key.getShift().equals(KeyType.TRUE));
            keyStroke.setKeyCode(key.getKeyCode().getCode());
            keyStroke.setName(key.getKeyCode().getName());
            keyStroke.setMacName(key.getKeyCode().getMacName());
            variant.setKeyStroke(keyStroke);
            shc.getVariants().add(variant);
        }
        return shc;
    }

    /**
     * Returns o cast to type when it is an instance of it, otherwise null.
     */
    private static <T> T asKeyStrokeMappingForOses(Object o, Class<T> type) {
        return (type.isInstance(o) ? (T) o : null);
    }

    private static <T> T asKeyStrokeMappingForBrowsers(Object o, Class<T> type) {
        return (type.isInstance(o) ? (T) o : null);
    }

}
