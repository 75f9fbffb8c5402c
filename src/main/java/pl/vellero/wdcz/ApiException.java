package pl.vellero.wdcz;

/**
 * Błąd wywołania API: odpowiedź inna niż 2xx, lokalna odmowa (status 0) albo brak połączenia.
 */
public class ApiException extends Exception {

    private final int status;
    private final String code;
    private final boolean transport;

    public ApiException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
        this.transport = false;
    }

    /** Brak połączenia albo przerwane żądanie: bez statusu i kodu, zawsze do ponowienia. */
    public ApiException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
        this.code = null;
        this.transport = true;
    }

    /** Status HTTP, 0 gdy odpowiedzi nie było. */
    public int status() {
        return status;
    }

    /** Kod maszynowy z odpowiedzi; null przy braku połączenia. */
    public String code() {
        return code;
    }

    /** Czy ponowienie może dać inną odpowiedź: brak połączenia, 408, 429 i 5xx. */
    public boolean retryable() {
        return transport || status == 408 || status == 429 || status >= 500;
    }
}
