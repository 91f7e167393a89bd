// Stand-in for the network SDK's request header entry.
package anetwork.channel.entity;

public class f {
    public final String name;
    public final String value;

    public f(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
