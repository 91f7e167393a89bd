// Stand-in for the API gateway client's request type: a request object names its API in public
// fields (API_NAME, VERSION) and carries its data params in the other public fields.
package mtopsdk.mtop.domain;

public interface a {
}
