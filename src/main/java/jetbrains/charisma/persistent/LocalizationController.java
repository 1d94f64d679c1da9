package jetbrains.charisma.persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean "localizationController": the program's language, kept in the application metadata. Changing it runs the
 * translators (setTranslators), which rewrite the stored names into the new language, in one transaction.
 */
public class LocalizationController implements LocalizationService {
  protected static Log log = LogFactory.getLog(LocalizationController.class);

  private List<ITranslator> translators = new ArrayList<ITranslator>();

  public void setTranslators(List<ITranslator> translators) {
    List<ITranslator> sorted = new ArrayList<ITranslator>(translators);
    Collections.sort(sorted, new Comparator<ITranslator>() {
      public int compare(ITranslator a, ITranslator b) {
        return Integer.compare(a.getOrdinal(), b.getOrdinal());
      }
    });
    this.translators = sorted;
  }

  public boolean isDefaultLocale() {
    return isDefaultLocale(ApplicationMetaDataImpl.getLocale());
  }

  /**
   * The default language is the one of LocaleUtil.DEFAULT_LOCALE, in any country.
   */
  public boolean isDefaultLocale(Locale locale) {
    return locale == null || locale.getLanguage().equals(LocaleUtil.DEFAULT_LOCALE.getLanguage());
  }

  public Locale getLocale() {
    return ApplicationMetaDataImpl.getLocale();
  }

  /**
   * Makes the locale the program's language and translates the stored names into it.
   */
  public void setLocale(final Locale locale) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
        ApplicationMetaDataImpl impl = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData");
        Locale fromLocale = impl.getLocaleData(metaData);
        impl.setLocaleData(locale, metaData);
        if (log.isInfoEnabled()) {
          log.info("Language changes from " + fromLocale + " to " + locale);
        }
        for (ITranslator translator : translators) {
          translator.toLocale(fromLocale, locale);
        }
      }
    });
  }
}
