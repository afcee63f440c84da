// Stand-in for the maker's relocated copy of Netty's protobuf codec.
package cybevel.mc.libs.netty.handler.codec.protobuf;

public class ProtobufVarint32LengthFieldPrepender extends io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender {
}
