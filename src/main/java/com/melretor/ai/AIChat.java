/*
 * Holds the state of an embedded chat widget (appearance settings, conversation starters and
 * per-channel key/value settings) and turns it into JSON fragments for the client and XML render
 * nodes. Start, Dispose, Open and Close record attribute values in a pending-change table.
 * RD3RenderDifferences emits either a full "ai" element or a "chg" element carrying only those
 * pending values, and it clears the table either way. Server commands go through the owning AI
 * object's SendCommand, and success is judged by a substring match on "\"success\":true". Client
 * events arrive through HandleEvent and HandleHttpRequest and are forwarded by reflection to
 * AIChat_-prefixed methods on the active form.
 */
package com.melretor.ai;

import com.melretor.IDVariant;
import com.melretor.is.WebForm;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public class AIChat implements java.io.Serializable {
	protected AI iAI;
	private boolean iVisible = false;
	private String iWidgetId = "ai:1";
	/**
	 * Maps an attribute name to the value awaiting the next render. A later put for the same key
	 * replaces the earlier one, so Open followed by Close before a render sends only vis=0.
	 * Iteration order over a Hashtable is unspecified, so attribute order in the output is not
	 * fixed.
	 */
	private Hashtable<String, String> iPendingChanges = new Hashtable<String, String>();

	private boolean iShowCostInfo = false;
	private String iAgentName = null;
	private String iAgentAvatar = "/favicon.ico";
	private String iAgentTagLine = null;
	private String iDisclaimerText = null;

	private LinkedList<ConversationStarter> iConversationStarters = new LinkedList<ConversationStarter>();

	/**
	 * These nullable Booleans separate "never set" from false. buildChatConfigJson omits the unset
	 * ones, while the getters fall back to defaults: true for ShowToolMessages and false for the
	 * other two.
	 */
	private Boolean iShowToolMessages = null;
	private String iPlaceholder = null;
	private Boolean iFeedbackEnabled = null;
	private Boolean iAllowAttachments = null;
	/**
	 * Maps a channel name such as "Telegram" to that channel's key/value settings.
	 */
	private HashMap<String, HashMap<String, String>> iChannelConfig = new HashMap<String, HashMap<String, String>>();

	public AIChat(AI ai) {
		iAI = ai;
	}

	public IDVariant Visible() {
		return new IDVariant(iVisible);
	}

	public IDVariant ShowCostInfo() { return new IDVariant(iShowCostInfo); }
	/**
	 * A null argument is ignored and the previous setting stays; every setter in this class
	 * follows the same rule.
	 */
	public void set_ShowCostInfo(IDVariant value) {
		if (value == null)
			return;
		this.iShowCostInfo = value.booleanValue();
	}

	public IDVariant AgentName() { return new IDVariant(iAgentName); }
	public void set_AgentName(IDVariant value) { if (value == null) return; this.iAgentName = value.stringValue(); }

	public IDVariant AgentAvatar() { return new IDVariant(iAgentAvatar); }
	public void set_AgentAvatar(IDVariant value) { if (value == null) return; this.iAgentAvatar = value.stringValue(); }

	public IDVariant AgentTagLine() { return new IDVariant(iAgentTagLine); }
	public void set_AgentTagLine(IDVariant value) { if (value == null) return; this.iAgentTagLine = value.stringValue(); }

	public IDVariant DisclaimerText() { return new IDVariant(iDisclaimerText); }
	public void set_DisclaimerText(IDVariant value) { if (value == null) return; this.iDisclaimerText = value.stringValue(); }

	public IDVariant ShowToolMessages() { return new IDVariant(iShowToolMessages != null ? iShowToolMessages.booleanValue() : true); }
	public void set_ShowToolMessages(IDVariant value) { if (value == null) return; iShowToolMessages = value.booleanValue(); }

	public IDVariant Placeholder() { return new IDVariant(iPlaceholder != null ? iPlaceholder : ""); }
	public void set_Placeholder(IDVariant value) { if (value == null) return; iPlaceholder = value.stringValue(); }

	public IDVariant FeedbackEnabled() { return new IDVariant(iFeedbackEnabled != null ? iFeedbackEnabled.booleanValue() : false); }
	public void set_FeedbackEnabled(IDVariant value) { if (value == null) return; iFeedbackEnabled = value.booleanValue(); }

	public IDVariant AllowAttachments() { return new IDVariant(iAllowAttachments != null ? iAllowAttachments.booleanValue() : false); }
	public void set_AllowAttachments(IDVariant value) { if (value == null) return; iAllowAttachments = value.booleanValue(); }

	public void ClearConversationStarters() { iConversationStarters.clear(); }

	public void AddConversationStarter(IDVariant prompt) {
		AddConversationStarter(prompt, null, null);
	}

	public void AddConversationStarter(IDVariant prompt, IDVariant label) {
		AddConversationStarter(prompt, label, null);
	}

	/**
	 * Any null argument is stored as a null field on the starter, and null fields are left out of
	 * the JSON built by buildChatConfigJson.
	 */
	public void AddConversationStarter(IDVariant prompt, IDVariant label, IDVariant icon) {
		ConversationStarter cs = new ConversationStarter();
		cs.prompt = (prompt != null) ? prompt.stringValue() : null;
		cs.label = (label != null) ? label.stringValue() : null;
		cs.icon = (icon != null) ? icon.stringValue() : null;
		iConversationStarters.add(cs);
	}

	/**
	 * Returns the list itself, so changes made by the caller affect what is later serialized.
	 */
	protected LinkedList<ConversationStarter> getConversationStarters() { return iConversationStarters; }

	/**
	 * Wraps the escaped text as {"message":"..."}. Returns the "response" string on success, or
	 * null when SendCommand returns null or the reply lacks the success marker.
	 */
	public String postMessage(String message) {
		StringBuilder pars = new StringBuilder();
		pars.append("{\"message\":\"").append(AIUtils.escapeJson(message)).append("\"}");
		String result = iAI.SendCommand("chat_post_message", pars.toString());
		if (result != null && result.contains("\"success\":true")) {
			return AIUtils.extractJsonString(result, "response");
		}
		return null;
	}

	/**
	 * A null or empty channel or key is ignored. A null value removes the key but keeps the
	 * channel map even if it becomes empty. An empty map then renders as "name":{} in
	 * buildChatConfigJson and makes buildChannelCredentialsJson return null.
	 */
	public void setChannelConfig(String channel, String key, String value) {
		if (channel == null || channel.isEmpty() || key == null || key.isEmpty())
			return;
		HashMap<String, String> channelMap = iChannelConfig.get(channel);
		if (channelMap == null) {
			channelMap = new HashMap<String, String>();
			iChannelConfig.put(channel, channelMap);
		}
		if (value != null)
			channelMap.put(key, value);
		else
			channelMap.remove(key);
	}

	public boolean configureTelegramBot(String webhookUrl) {
		return configureTelegramBot(webhookUrl, false);
	}

	/**
	 * Reads botToken and secretToken from the "Telegram" channel config, and includes each only
	 * when it is non-empty. For example, resetCache true with only a bot token set yields
	 * {"webhookUrl":"...","botToken":"...","resetCache":true}.
	 */
	public boolean configureTelegramBot(String webhookUrl, boolean resetCache) {
		HashMap<String, String> tgConfig = iChannelConfig.get("Telegram");
		String botToken = (tgConfig != null) ? tgConfig.get("botToken") : null;
		String secretToken = (tgConfig != null) ? tgConfig.get("secretToken") : null;

		StringBuilder pars = new StringBuilder();
		pars.append("{\"webhookUrl\":\"").append(AIUtils.escapeJson(webhookUrl)).append("\"");
		if (botToken != null && !botToken.isEmpty()) {
			pars.append(",\"botToken\":\"").append(AIUtils.escapeJson(botToken)).append("\"");
		}
		if (secretToken != null && !secretToken.isEmpty()) {
			pars.append(",\"secretToken\":\"").append(AIUtils.escapeJson(secretToken)).append("\"");
		}
		if (resetCache) {
			pars.append(",\"resetCache\":true");
		}
		pars.append("}");
		String result = iAI.SendCommand("chat_configure_telegram_bot", pars.toString());
		return (result != null && result.contains("\"success\":true"));
	}

	/**
	 * Takes the text before the first colon, lowercased, as the channel prefix. For example,
	 * "TG:12345" gives "tg", which maps to Telegram, whose settings are written as one flat JSON
	 * object. A missing colon, a colon at position 0, an unknown prefix or an empty config returns
	 * null.
	 */
	public String buildChannelCredentialsJson(String destination) {
		if (destination == null || destination.isEmpty())
			return null;
		int colonIndex = destination.indexOf(':');
		if (colonIndex <= 0)
			return null;
		String prefix = destination.substring(0, colonIndex).toLowerCase();
		String channelName = null;
		switch (prefix) {
			case "tg": channelName = "Telegram"; break;
			case "wa": channelName = "WhatsApp"; break;
			case "email": channelName = "Email"; break;
			case "msg": channelName = "Messenger"; break;
			case "teams": channelName = "Teams"; break;
			case "slack": channelName = "Slack"; break;
			default: return null;
		}
		HashMap<String, String> config = iChannelConfig.get(channelName);
		if (config == null || config.isEmpty())
			return null;
		StringBuilder json = new StringBuilder();
		json.append("{");
		boolean first = true;
		for (Map.Entry<String, String> entry : config.entrySet()) {
			if (!first) json.append(",");
			json.append("\"").append(AIUtils.escapeJson(entry.getKey())).append("\":\"");
			json.append(AIUtils.escapeJson(entry.getValue())).append("\"");
			first = false;
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Queues std, url, idf and vis=0, so the next incremental render tells the client the widget
	 * started hidden. iVisible itself is not changed here.
	 */
	protected void Start(String idcUrl, String idfUrl) {
		iPendingChanges.put("std", "1");
		iPendingChanges.put("url", idcUrl);
		iPendingChanges.put("idf", idfUrl);
		iPendingChanges.put("vis", "0");
	}

	protected void Dispose() {
		iPendingChanges.put("act", "dispose");
		iVisible = false;
	}

	/**
	 * When the AI is not started, a message is logged and no state changes. A repeated Open while
	 * already visible queues nothing.
	 */
	public void Open() {
		if (!iAI.Started().booleanValue()) {
			iAI.MainFrm.DTTObj.AddMsg(2, "", 0,
				"AIChat.Open", "AI system must be started before opening chat");
			return;
		}
		if (iVisible)
			return;
		iPendingChanges.put("vis", "1");
		iVisible = true;
	}

	public void Close() {
		if (!iVisible)
			return;
		iPendingChanges.put("vis", "0");
		iVisible = false;
	}

	/**
	 * With fulltree, the "ai" element is built from current state rather than from the pending
	 * table. url, idf and vis are added only when the AI is started, and pending changes are then
	 * dropped because the full element carries the state. Otherwise a "chg" element wrapping an
	 * "ai" child is written only when changes are pending; with none pending, nothing is added to
	 * pnode.
	 */
	public void RD3RenderDifferences(com.melretor.XMLNode pnode, boolean fulltree) {
		com.melretor.XMLNode mynode = null;

		if (fulltree) {
			mynode = pnode.AddNewElement("ai");
			mynode.SetAttribute("id", iWidgetId);
			mynode.SetAttribute("std", iAI.Started().booleanValue() ? "1" : "0");

			if (iAI.Started().booleanValue()) {
				String idcUrl = iAI.IDCUrl().stringValue();
				if (idcUrl != null && !idcUrl.isEmpty()) {
					mynode.SetAttribute("url", idcUrl);
				}
				// The idf URL is derived from the main form's session number.
				String idfUrl = iAI.BuildIDFUrl(String.valueOf(iAI.MainFrm.IntSesNumber));
				mynode.SetAttribute("idf", idfUrl);
				mynode.SetAttribute("vis", iVisible ? "1" : "0");
			}

			iPendingChanges.clear();
		} else if (!iPendingChanges.isEmpty()) {
			mynode = pnode.AddNewElement("chg");
			mynode.SetAttribute("id", iWidgetId);

			com.melretor.XMLNode aiNode = mynode.AddNewElement("ai");
			for (String key : iPendingChanges.keySet()) {
				aiNode.SetAttribute(key, iPendingChanges.get(key));
			}

			iPendingChanges.clear();
		}
	}

	/**
	 * "close" sets iVisible to false directly without queueing a vis change, then notifies the
	 * form. Returns true only for recognized event types. A null eventType throws
	 * NullPointerException from the string switch.
	 */
	public boolean HandleEvent(String eventType, String payload) {
		switch (eventType) {
			case "close":
				iVisible = false;
				FireEvent("OnClose");
				return true;
			case "message":
				FireEvent("OnMessage", payload);
				return true;
			default:
				return false;
		}
	}

	protected void FireEvent(String eventName) {
		FireEvent(eventName, null);
	}

	/**
	 * Looks up a public method named AIChat_ plus the event name on the active form's class. It
	 * takes one String parameter when payload is non-null and none otherwise. For example,
	 * "OnMessage" with a payload calls AIChat_OnMessage(String). A missing handler is silently
	 * skipped, other failures are logged, and nothing happens without an active form.
	 */
	protected void FireEvent(String eventName, String payload) {
		WebForm activeForm = iAI.MainFrm.ActiveForm();
		if (activeForm == null)
			return;

		String methodName = "AIChat_" + eventName;
		try {
			if (payload != null) {
				java.lang.reflect.Method method = activeForm.getClass().getMethod(methodName, String.class);
				method.invoke(activeForm, payload);
			} else {
				java.lang.reflect.Method method = activeForm.getClass().getMethod(methodName);
				method.invoke(activeForm);
			}
		} catch (NoSuchMethodException e) {
			// Event handler not defined - that's ok
		} catch (Exception e) {
			iAI.MainFrm.DTTObj.AddMsg(2, "", 0,
				"AIChat.FireEvent", "Error firing event " + eventName + ": " + e.getMessage());
		}
	}

	/**
	 * Only "ai_close" is handled; null tells the caller the action was not handled here.
	 */
	public String HandleHttpRequest(String action, String jsonBody) {
		switch (action) {
			case "ai_close":
				return handleAiClose(jsonBody);
			default:
				return null;
		}
	}

	/**
	 * Close queues vis=0 only when the widget is visible. Either way the reply reports success
	 * unless an exception is thrown.
	 */
	private String handleAiClose(String jsonBody) {
		try {
			Close();
			return "{\"success\":true}";
		} catch (Exception e) {
			iAI.MainFrm.DTTObj.AddException("",
				"AIChat.handleAiClose", "Error handling ai_close", e);
			return "{\"success\":false,\"error\":\"" + 
					AIUtils.escapeJson(e.getMessage()) + "\"}";
		}
	}

	/**
	 * Returns a "chat":{...} key/value fragment, not a standalone object, so the caller must embed
	 * it in an enclosing object. An avatar or icon value without "/" is treated as an image name
	 * and resolved through buildImageUrl. The default "/favicon.ico" passes through unchanged.
	 */
	public String buildChatConfigJson(java.util.function.Function<String, String> buildImageUrl) {
		StringBuilder json = new StringBuilder();
		json.append("\"chat\":{");
		json.append("\"showCostInfo\":").append(iShowCostInfo);
		if (iAgentName != null)
			json.append(",\"agentName\":\"").append(AIUtils.escapeJson(iAgentName)).append("\"");
		if (iAgentAvatar != null && !iAgentAvatar.isEmpty()) {
			String avatar = iAgentAvatar;
			if (!avatar.contains("/") && !avatar.contains("://")) {
				avatar = buildImageUrl.apply(avatar);
			}
			json.append(",\"agentAvatar\":\"").append(AIUtils.escapeJson(avatar)).append("\"");
		}
		if (iAgentTagLine != null)
			json.append(",\"agentTagLine\":\"").append(AIUtils.escapeJson(iAgentTagLine)).append("\"");
		if (iDisclaimerText != null)
			json.append(",\"disclaimerText\":\"").append(AIUtils.escapeJson(iDisclaimerText)).append("\"");
		// Commas go only between fields that are present, so a starter with all fields null
		// serializes as {}.
		if (iConversationStarters != null && !iConversationStarters.isEmpty()) {
			json.append(",\"conversationStarters\":[");
			boolean first = true;
			for (ConversationStarter cs : iConversationStarters) {
				if (!first) json.append(",");
				first = false;
				json.append("{");
				if (cs.label != null)
					json.append("\"label\":\"").append(AIUtils.escapeJson(cs.label)).append("\"");
				if (cs.prompt != null) {
					if (cs.label != null) json.append(",");
					json.append("\"prompt\":\"").append(AIUtils.escapeJson(cs.prompt)).append("\"");
				}
				if (cs.icon != null && !cs.icon.isEmpty()) {
					String icon = cs.icon;
					if (!icon.contains("/") && !icon.contains("://")) {
						icon = buildImageUrl.apply(icon);
					}
					if (cs.label != null || cs.prompt != null) json.append(",");
					json.append("\"icon\":\"").append(AIUtils.escapeJson(icon)).append("\"");
				}
				json.append("}");
			}
			json.append("]");
		}
		// Every channel is written, including ones whose settings were all removed, which appear
		// as empty objects.
		if (!iChannelConfig.isEmpty()) {
			json.append(",\"channels\":{");
			boolean firstChannel = true;
			for (Map.Entry<String, HashMap<String, String>> channelEntry : iChannelConfig.entrySet()) {
				if (!firstChannel) json.append(",");
				firstChannel = false;
				json.append("\"").append(AIUtils.escapeJson(channelEntry.getKey())).append("\":{");
				boolean firstProp = true;
				for (Map.Entry<String, String> propEntry : channelEntry.getValue().entrySet()) {
					if (!firstProp) json.append(",");
					firstProp = false;
					json.append("\"").append(AIUtils.escapeJson(propEntry.getKey())).append("\":\"");
					json.append(AIUtils.escapeJson(propEntry.getValue())).append("\"");
				}
				json.append("}");
			}
			json.append("}");
		}
		if (iShowToolMessages != null)
			json.append(",\"showToolMessages\":").append(iShowToolMessages);
		if (iPlaceholder != null)
			json.append(",\"placeholder\":\"").append(AIUtils.escapeJson(iPlaceholder)).append("\"");
		if (iFeedbackEnabled != null)
			json.append(",\"feedbackEnabled\":").append(iFeedbackEnabled);
		if (iAllowAttachments != null)
			json.append(",\"allowAttachments\":").append(iAllowAttachments);
		json.append("}");
		return json.toString();
	}

	/**
	 * A plain holder for one starter; any field may be null.
	 */
	public static class ConversationStarter implements java.io.Serializable {
		public String label;
		public String prompt;
		public String icon;
	}
}
