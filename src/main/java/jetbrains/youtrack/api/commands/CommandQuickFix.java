package jetbrains.youtrack.api.commands;

/**
 * A correction offered for a command that could not be applied; carried to the client with the command.
 */
public interface CommandQuickFix {
}
