package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.youtrack.api.parser.IField;

/**
 * A field value that names itself in the filter side bar.
 */
public interface IBaseFieldValue {
  String getDisplayName(IField filterGroup);

  String getTooltip(IField filterGroup);
}
