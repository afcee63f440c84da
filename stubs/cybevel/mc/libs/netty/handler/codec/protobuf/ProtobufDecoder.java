// Stand-in for the maker's relocated copy of Netty's protobuf codec.
package cybevel.mc.libs.netty.handler.codec.protobuf;

import com.google.protobuf.MessageLite;

public class ProtobufDecoder extends io.netty.handler.codec.protobuf.ProtobufDecoder {
	public ProtobufDecoder(MessageLite prototype) {
		super(prototype);
	}
}
