package jetbrains.charisma.smartui.parser.searchRequest;

public interface ParseError {

    String getMessage();
}
