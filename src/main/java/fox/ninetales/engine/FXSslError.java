/*
 * Describes an SSL failure: its certificate, the int error codes it holds and the primary one.
 */
package fox.ninetales.engine;

import android.net.http.SslCertificate;

public interface FXSslError {

    public SslCertificate getCertificate();

    public boolean addError(int error);

    public boolean hasError(int error);

    public int getPrimaryError();

}
