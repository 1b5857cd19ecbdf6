// Stands in for the IM socket server (the app's binary RPC over TCP: 16-byte header, method name, protobuf body) on 127.0.0.1: ping, device register, token RPCs 2.7/2.8, one-to-one messages (send, pushed to the recipient, get, sync), the conversation routes, and the pushes of GroupStub's group messages and notices.
package stubserver;

import com.dalsalix.foundation.notify.IMEDirectNotifyService;
import com.dalsalix.foundation.notify.IMEMessagePacketNotifyService;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEBasic.ServerRspBase;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation.Conversation;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation.ReadConReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation.SynConReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation.SynConRsp;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation.UpdateConReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.GetPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.GetPacketRsp;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SendPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SendPacketRsp;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SynPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMsgSystem.BodyKickNotify;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMsgSystem.Matcher;
import com.dalsalix.messenger.codec.protobuf.v3.PTokenResponse.TokenRequest;
import com.dalsalix.messenger.codec.protobuf.v3.PTokenResponse.TokenResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CommandType;
import unnamed.HandshakeWriter;
import unnamed.ImServiceConfig;
import unnamed.Packet;
import unnamed.PacketCodec;
import unnamed.PacketHeader;
import unnamed.RpcException;
import unnamed.RpcProto.ProtoBuilder;
import unnamed.RpcProto.RegisterCode;
import unnamed.RpcProto.RegisterResponse;

public class ImStubServer {

	/** Service name of the conversation routes (".1" sync); ImServiceConfig.conversationService must equal it. */
	public static final String CONVERSATION_SERVICE = "5";

	/** Sender of the server's own notices, such as a kick. */
	public static final String SYSTEM_JID = "system@chatapp.example";

	private final StubState state;
	private final ServerSocket serverSocket;
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

	public ImStubServer(StubState state, int port) throws IOException {
		this.state = state;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		state.groups.push = (to, packet) -> push(to, IMEMessagePacketNotifyService.METHOD, packet.toByteArray());
		Thread accept = new Thread(this::acceptLoop, "stub-im-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * Pushes a kick notice (body type 501) to the account's connections; a client leaves if the
	 * client id and its dsid are among the notice's.
	 */
	public void kick(StubState.Session by, List<StubState.Session> ended) {
		Matcher.Builder dsids = Matcher.newBuilder().setMatchType(Matcher.MatchType.IN);
		for (StubState.Session s : ended) {
			dsids.addValue(s.dsid);
		}
		long now = System.currentTimeMillis();
		BodyKickNotify.Builder body = BodyKickNotify.newBuilder().setSrcTs(now)
				.setClientIdMatcher(Matcher.newBuilder().setMatchType(Matcher.MatchType.IN).addValue(String.valueOf(by.clientId)))
				.setDsidMatcher(dsids);
		if (by.userAgent != null) {
			body.setSrcUa(by.userAgent);
		}
		byte[] packet = PIMEMessage.Packet.newBuilder().setSrcid(SYSTEM_JID).setDstid(by.account.jid)
				.setBodytype(501).setBody(body.build().toByteString()).setCts(now).build().toByteArray();
		push(by.account, IMEDirectNotifyService.METHOD, packet);
	}

	/** A notice under the method to the account's registered sockets. */
	private void push(StubState.Account to, String method, byte[] data) {
		for (Connection c : connections) {
			if (c.account == to) {
				try {
					c.push(method, data);
				} catch (IOException e) {
					c.close();
				}
			}
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		dropConnections();
	}

	/** Closes every client socket and keeps listening, as when the network drops. */
	public void dropConnections() {
		for (Connection c : connections) {
			c.close();
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Connection c = new Connection(serverSocket.accept());
				connections.add(c);
				Thread t = new Thread(c, "stub-im-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Stores a packet from one user to another and pushes it to the recipient's registered sockets. */
	public PIMEMessage.Packet deliver(StubState.Account from, StubState.Account to, PIMEMessage.Packet packet) {
		PIMEMessage.Packet stored = state.storePacket(from, to, packet);
		push(to, IMEMessagePacketNotifyService.METHOD, stored.toByteArray());
		return stored;
	}

	/** One client socket; after a register it belongs to that account. */
	class Connection implements Runnable {
		final Socket socket;
		final PacketCodec codec = new PacketCodec(PacketHeader.TransportType.TCP);
		volatile StubState.Account account;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			connections.remove(this);
		}

		@Override
		public void run() {
			byte[] buffer = new byte[64 * 1024];
			int count = 0;
			try (InputStream in = socket.getInputStream()) {
				for (int n; (n = in.read(buffer, count, buffer.length - count)) > 0; ) {
					count += n;
					while (count >= PacketHeader.getHeaderSize()) {
						Packet packet = new Packet();
						int size = codec.decode(buffer, count, packet);
						if (size == -1) {
							break;
						}
						System.arraycopy(buffer, size, buffer, 0, count - size);
						count -= size;
						handle(packet);
					}
					if (count == buffer.length) {
						byte[] bigger = new byte[buffer.length * 2];
						System.arraycopy(buffer, 0, bigger, 0, count);
						buffer = bigger;
					}
				}
			} catch (Exception e) {
				// a frame that does not decode, or the client went away
			} finally {
				close();
			}
		}

		void handle(Packet request) throws IOException {
			if (request.getCmdType() != 0) {
				return; // one-way notices and answers to server calls need no reply
			}
			if (request.isCompressed()) {
				request.setData(PacketCodec.decompress(request.getData()));
			}
			byte[] data = request.getData() == null ? new byte[0] : request.getData();
			try {
				byte[] groupAnswer = request.getSysMethod() == null ? state.groups.answer(request.getMethod(), data, account) : null;
				if (groupAnswer != null) {
					reply(request, groupAnswer);
				} else if (request.getSysMethod() == CommandType.ping) {
					byte[] now = new byte[8];
					HandshakeWriter writer = new HandshakeWriter();
					writer.setBuffer(now);
					writer.writeLong(System.currentTimeMillis());
					reply(request, now);
				} else if (request.getSysMethod() == CommandType.regntf) {
					register(request, ProtoBuilder.parseFrom(data));
				} else if ("2.7".equals(request.getMethod()) || "2.8".equals(request.getMethod())) {
					reply(request, token(request.getMethod(), TokenRequest.parseFrom(data)).toByteArray());
				} else if ((ImServiceConfig.conversationService + ".1").equals(request.getMethod())) {
					reply(request, syncConversations(SynConReq.parseFrom(data)).toByteArray());
				} else if ((ImServiceConfig.conversationService + ".2").equals(request.getMethod())) {
					reply(request, readConversation(ReadConReq.parseFrom(data)).toByteArray());
				} else if ((ImServiceConfig.conversationService + ".3").equals(request.getMethod())) {
					reply(request, updateConversation(UpdateConReq.parseFrom(data)).toByteArray());
				} else if ((ImServiceConfig.personMessageService + ".1").equals(request.getMethod())) {
					reply(request, sendPacket(SendPacketReq.parseFrom(data)).toByteArray());
				} else if ((ImServiceConfig.personMessageService + ".2").equals(request.getMethod())) {
					reply(request, getPackets(GetPacketReq.parseFrom(data)).toByteArray());
				} else if ((ImServiceConfig.personMessageService + ".3").equals(request.getMethod())) {
					reply(request, syncPackets(SynPacketReq.parseFrom(data)).toByteArray());
				} else {
					error(request, new RpcException(RpcException.CODE_501, "no such method: " + request.getReadableMethod()));
				}
			} catch (com.google.protobuf.InvalidProtocolBufferException e) {
				error(request, new RpcException(RpcException.CODE_500, "bad request body"));
			}
		}

		/** The register token is base64 of the user's xsid or RPC token. */
		void register(Packet request, ProtoBuilder register) throws IOException {
			StubState.Account a = state.accountByToken(decodeToken(register.getToken()));
			if (a == null) {
				error(request, new RpcException(RpcException.CODE_503, "invalid token"));
				return;
			}
			account = a;
			reply(request, RegisterResponse.newBuilder().setCode(RegisterCode.ERegCode_SUCCESS).build().toByteArray());
		}

		/** 2.7: read token for a user (GroupStub answers those for groups and 2.8). */
		TokenResponse token(String method, TokenRequest request) {
			StubState.Account owner = state.accountByToken(request.getUserToken());
			if (owner == null) {
				owner = account;
			}
			if (owner == null) {
				return TokenResponse.newBuilder().setRet(401).build();
			}
			if ("2.8".equals(method) || state.account(request.getOtherBareJid()) == null) {
				return TokenResponse.newBuilder().setRet(404).build();
			}
			return TokenResponse.newBuilder().setRet(0)
					.setTokenString(state.issueTargetToken(owner, request.getOtherBareJid()))
					.setExpiresIn(StubState.TOKEN_LIFETIME).build();
		}

		/** The caller's conversations changed after maxsyncts. */
		SynConRsp syncConversations(SynConReq request) {
			StubState.Account owner = state.accountByToken(request.getReqbase().getXsid());
			if (owner == null) {
				owner = account;
			}
			if (owner == null) {
				return SynConRsp.newBuilder().setRet(401).build();
			}
			SynConRsp.Builder rsp = SynConRsp.newBuilder().setRet(0);
			for (StubState.Conversation c : state.conversationsSince(owner, request.getMaxsyncts())) {
				rsp.addConversations(Conversation.newBuilder().setOwnerid(owner.jid).setOtherid(c.otherJid)
						.setCts(c.cts).setUts(c.uts).setReadmaxid(c.readMaxId).setDisplay(c.display)
						.setMuted(c.muted).setFixedtop(c.fixedTop));
			}
			return rsp.build();
		}

		/** Stores a packet written with a write token for its destination, and pushes it to the recipient. */
		SendPacketRsp sendPacket(SendPacketReq request) {
			StubState.Account to = state.account(request.getPacket().getDstid());
			StubState.Account from = to == null ? null : state.targetTokenOwner(request.getReqbase().getXsid(), to.jid);
			if (from == null) {
				return SendPacketRsp.newBuilder().setRet(401).build();
			}
			PIMEMessage.Packet stored = deliver(from, to, request.getPacket());
			return SendPacketRsp.newBuilder().setRet(0).setServerid(stored.getServerid()).setCts(stored.getCts()).build();
		}

		/** Packets startid < serverid <= endid, read with a 2.7 token for the other user or with the user's own xsid. */
		GetPacketRsp getPackets(GetPacketReq request) {
			StubState.Account other = state.account(request.getOtherjid());
			StubState.Account owner = other == null ? null : state.targetTokenOwner(request.getReqbase().getXsid(), other.jid);
			if (owner == null && other != null) {
				// The person route reads with the user's own xsid.
				owner = state.accountByToken(request.getReqbase().getXsid());
			}
			if (owner == null) {
				return GetPacketRsp.newBuilder().setRet(401).build();
			}
			return GetPacketRsp.newBuilder().setRet(0)
					.addAllPackets(state.packetsBetween(owner, other, request.getStartid(), request.getEndid())).build();
		}

		/** The listed packets of the registered user's conversation with the other user. */
		GetPacketRsp syncPackets(SynPacketReq request) {
			StubState.Account other = state.account(request.getOtherjid());
			if (account == null || other == null) {
				return GetPacketRsp.newBuilder().setRet(401).build();
			}
			return GetPacketRsp.newBuilder().setRet(0)
					.addAllPackets(state.packetsById(account, other, request.getServeridsList())).build();
		}

		/** Moves the registered user's read mark forward. */
		ServerRspBase readConversation(ReadConReq request) {
			StubState.Conversation c = account == null ? null : state.conversation(account, request.getOtherid());
			if (c == null) {
				return ServerRspBase.newBuilder().setRet(404).build();
			}
			c.readMaxId = Math.max(c.readMaxId, request.getReadmaxid());
			return ServerRspBase.newBuilder().setRet(0).build();
		}

		/** Sets display, muted or fixedtop of the caller's conversation row. */
		ServerRspBase updateConversation(UpdateConReq request) {
			StubState.Account owner = state.accountByToken(request.getReqbase().getXsid());
			if (owner == null) {
				owner = account;
			}
			StubState.Conversation c = owner == null ? null : state.conversation(owner, request.getOtherid());
			if (c == null) {
				return ServerRspBase.newBuilder().setRet(404).build();
			}
			switch (request.getKey()) {
				case EConDisplay:
					c.display = request.getIval();
					break;
				case EConMuted:
					c.muted = request.getIval();
					break;
				case EConFixedtop:
					c.fixedTop = request.getIval();
					break;
			}
			return ServerRspBase.newBuilder().setRet(0).build();
		}

		String decodeToken(String token) {
			if (token == null) {
				return null;
			}
			try {
				String decoded = new String(Base64.getMimeDecoder().decode(token), StandardCharsets.UTF_8);
				if (state.accountByToken(decoded) != null) {
					return decoded;
				}
			} catch (IllegalArgumentException ignored) {
			}
			return token;
		}

		void reply(Packet request, byte[] data) throws IOException {
			Packet answer = new Packet();
			answer.setCmdType((byte) 1);
			answer.setSeqId(request.getSeqId());
			answer.setData(data);
			write(codec.encode(answer, true));
		}

		/** A server-initiated notice (cmdType 2) under the method the client's notify service declares. */
		void push(String method, byte[] data) throws IOException {
			Packet notice = new Packet();
			notice.setCmdType((byte) 2);
			notice.setMethod(method);
			notice.setData(data);
			write(codec.encode(notice, false));
		}

		void error(Packet request, RpcException e) throws IOException {
			Packet answer = new Packet();
			answer.setCmdType((byte) -1);
			answer.setSeqId(request.getSeqId());
			answer.setData(e.toBytes());
			write(codec.encode(answer, true));
		}

		synchronized void write(byte[] frame) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
		}
	}
}
