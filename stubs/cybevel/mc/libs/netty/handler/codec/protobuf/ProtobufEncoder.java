// Stand-in for the maker's relocated copy of Netty's protobuf codec.
package cybevel.mc.libs.netty.handler.codec.protobuf;

public class ProtobufEncoder extends io.netty.handler.codec.protobuf.ProtobufEncoder {
}
