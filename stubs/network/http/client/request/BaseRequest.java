// Stand-in for the outside HTTP client library's base request type (network.http.client), which is not on Maven Central.
package network.http.client.request;

public abstract class BaseRequest {

    public enum Method {
        GET, POST
    }
}
