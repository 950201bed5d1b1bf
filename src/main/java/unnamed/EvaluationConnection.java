/*
 * Adds an evaluation gate to proxy response preparation. After the base class prepares a response
 * for a URL with no local file, the response goes through only while the shared evaluation flag is
 * set or the URL is extended; otherwise the client is redirected to the evaluation page.
 */
package unnamed;

import java.net.Socket;

public class EvaluationConnection extends ProxyConnection {

    public EvaluationConnection(ProxyServer server_, Socket client_, Settings settings_) throws Exception {
        super(client_, settings_);
    }


    public final boolean prepareResponse()
            throws Exception {

        String etag;
        boolean result;

        if ((result = super.prepareResponse()) && !currentUrl.getFileFound()) {
            if (settings.evaluationCheck && (etag = response.getLastModified()) != null) {
                try {
                    // Both the page's Last-Modified date and the network time must lie after the
                    // registration's update date before the shared flag is cleared; a header that
                    // fails to parse leaves it unchanged.
                    if (ProxyServer.httpDateFormat.parse(etag).getTime() > LicenseManager.registration.getUpdateDateMillis()) {
                        if (TimeServer.getNetworkTime() > LicenseManager.registration.getUpdateDateMillis()) {
                            settings.evaluationCheck = false;
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (settings.evaluationCheck || currentUrl.isExtended()) {
                return result;
            } else {
                super.redirect(Settings.buildUrl("evaluation.html"));
                return false;
            }
        }

        return result;
    }

}
