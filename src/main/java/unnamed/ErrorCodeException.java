/*
 * Checked exception that carries a numeric error code and its text, with the message formatted as
 * "code: text"; subCode stays -1 unless the four-argument constructor sets it.
 */
package unnamed;

public final class ErrorCodeException extends Exception
{
    public int errorCode;
    public String errorText;
    public int subCode = -1;

    public ErrorCodeException(String text, int code)
    {
        super(String.valueOf(code) + ": " + text);
        this.errorCode = code;
        this.errorText = text;
    }

    public ErrorCodeException(String text, int subCode, int code, int ignored)
    {
        // In this constructor the second argument becomes errorCode and the third becomes subCode,
        // so the message reads "errorCode: subCode text".
        super(String.valueOf(subCode) + ": " + code + " " + text);
        this.errorCode = subCode;
        this.errorText = text;
        this.subCode = code;
    }
}
