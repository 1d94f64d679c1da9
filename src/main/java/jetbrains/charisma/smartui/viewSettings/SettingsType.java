/*
 * Names the two kinds of view settings. Each constant overrides getTitle and looks up a localized
 * title through the localizer bean on every call, while the base getTitle returns null.
 */
package jetbrains.charisma.smartui.viewSettings;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum SettingsType {
    VISIBILITY {
        public String getTitle() {

            return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SettingsType.Fields_Visibility_Settings");

        }
    }, SORT {
        public String getTitle() {

            return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SettingsType.Sort_by");

        }
    };

    public String getTitle() {
        return null;
    }
}
