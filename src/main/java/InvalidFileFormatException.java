/**
 * Checked exception that signals a malformed input file, with or without a message.
 */
public class InvalidFileFormatException extends Exception {
    InvalidFileFormatException() {

    }

    InvalidFileFormatException(String message) {
        super(message);
    }
}
