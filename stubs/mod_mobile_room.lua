-- Stand-in, as a prosody module, for what the mobile XMPP server does that prosody does not
-- (XmppChatHandler with mobileXMPP set): on the MUC component a chat message sent to a room's
-- bare JID (the room id stored in logs/xmppRoomID) goes to the room's occupants as its groupchat
-- message; on the host the receipts that XmppPacketListener sends to the server are taken.
-- conf/prosody.cfg.lua loads it on both.

if module:get_host_type() == "component" then
	local muc = module:depends("muc");
	module:hook("message/bare", function (event)
		local room = muc.get_room_from_jid(event.stanza.attr.to);
		if room and event.stanza.attr.type == "chat" then
			event.stanza.attr.type = "groupchat";
			return room:handle_groupchat_to_room(event.origin, event.stanza);
		end
	end, 1);
else
	module:hook("message/host", function (event)
		return event.stanza:get_child("received", "urn:cmcc:xmpp:receipts") ~= nil or nil;
	end, 1);
end
