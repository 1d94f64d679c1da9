package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.youtrack.api.parser.IField;

/**
 * How a field value is shown in the filters sidebar.
 */
public interface IBaseFieldValue {
  String getDisplayName(IField filterGroup);

  String getTooltip(IField filterGroup);
}
