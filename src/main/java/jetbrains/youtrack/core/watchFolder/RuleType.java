package jetbrains.youtrack.core.watchFolder;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * What a user's rule for a tag or saved search (WatchRuleImpl) can say: that the folder is pinned in his sidebar,
 * that resolved issues leave the tag.
 */
public enum RuleType {
  PINNED("RuleType.Pinned"),
  UNTAG_ON_RESOLVE("RuleType.Remove_from_tag_when_resolved");

  private final String messageKey;

  RuleType(String messageKey) {
    this.messageKey = messageKey;
  }

  public String getName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(messageKey);
  }
}
