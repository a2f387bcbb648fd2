/*
 * Collects the messages produced for one record, or for a whole request, and renders them as one
 * response_status JSON object. Callers add messages in three ways: as already-built Message
 * objects, as failures derived from exceptions, or as localized texts looked up by key. The list
 * keeps the order of the calls. hasFailure and getFirstFailure scan that list. getMessagesJSON
 * uses hasFailure to choose the overall status and status code, then renders each message through
 * Message.toJSON.
 */
package com.calvodex.sdpod.v3api.message;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The messages of one record (or of the whole call) in a v3 API response; turned into one response_status object.
 */
public class EntityMessages {

    private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());

    /**
     * Null when the no-argument constructor is used; getMessagesJSON then writes no id, even when
     * includeId is true.
     */
    private final Long id;
    /**
     * Insertion order is kept, so getFirstFailure returns the earliest failure that was added.
     */
    private final List<Message> messages = new ArrayList<>();

    public EntityMessages() {
        this(null);
    }

    public EntityMessages(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the list itself, not a copy, so changes made by a caller also change what
     * getMessagesJSON renders.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public void addMessageObj(Message message) {
        messages.add(message);
    }

    /**
     * A failure message from the exception (or the API exception it was caused by): its code, fields and text; any
     * other exception is an internal error.
     */
    public void addFailure(Exception exception) {
        // Walks the cause chain and stops at the first SDPAPIException it finds, so that
        // exception's code, fields and additional info are reported. If the argument is already an
        // SDPAPIException, the loop does not run.
        for (Throwable cause = exception.getCause(); cause != null && !(exception instanceof SDPAPIException); cause = cause.getCause()) {
            if (cause instanceof SDPAPIException) {
                exception = (SDPAPIException) cause;
            }
        }
        if (exception instanceof SDPAPIException) {
            SDPAPIException apiException = (SDPAPIException) exception;
            Message message = new Message(MessageType.FAILED, apiException.getErrorCode(), apiException.getMessage(), apiException.getFields());
            message.setAdditionalInfo(apiException.getAdditionalInfo());
            messages.add(message);
        } else {
            // Any other exception is logged with its stack trace at FINE level only. The response
            // carries the generic internal-error code and its text, not the exception's own
            // message.
            LOGGER.log(Level.FINE, "Failure recorded as internal error", exception);
            int code = APICodes.CodeEnum.INTERNAL_ERROR.getCode();
            messages.add(new Message(MessageType.FAILED, code, APICodes.getMessage(code), null));
        }
    }

    /** A message text from the resource bundle, formatted with the arguments. */
    public void addLocalizedMesasge(MessageType type, String key) {
        addLocalizedMesasge(type, key, null);
    }

    public void addLocalizedMesasge(MessageType type, String key, Object[] args) {
        String text = SDPAPIUtil.getI18NString(key);
        if (args != null) {
            // Placeholders such as {0} are filled from args. When args is null, no formatting is
            // done and the text is kept as written, braces included.
            text = MessageFormat.format(text, args);
        }
        // Only FAILED gets the failure code; SUCCESS and WARNING both get the success code.
        int code = type == MessageType.FAILED ? APICodes.FAILURE_CODE : APICodes.SUCCESS_CODE;
        messages.add(new Message(type, code, text, null));
    }

    public boolean hasFailure() {
        for (Message message : messages) {
            if (message.getType() == MessageType.FAILED) {
                return true;
            }
        }
        return false;
    }

    public Message getFirstFailure() {
        for (Message message : messages) {
            if (message.getType() == MessageType.FAILED) {
                return message;
            }
        }
        return null;
    }

    /**
     * The response_status object: {status_code: 2000|4000, [id,] messages: [...], status: "success"|"failed"}.
     */
    public JSONObject getMessagesJSON(String name, boolean includeId) {
        // A single FAILED message makes the whole object failed. For example, one WARNING followed
        // by one FAILED gives the failure code and status "failed".
        boolean failed = hasFailure();
        JSONObject json = new JSONObject();
        json.put("status_code", failed ? APICodes.FAILURE_CODE : APICodes.SUCCESS_CODE);
        if (includeId && id != null) {
            json.put("id", id);
        }
        // When there are no messages, the "messages" key is left out entirely rather than written
        // as an empty array.
        if (!messages.isEmpty()) {
            JSONArray messageArray = new JSONArray();
            for (Message message : messages) {
                messageArray.put(message.toJSON());
            }
            json.put("messages", messageArray);
        }
        json.put("status", failed ? MessageType.FAILED.getJSONName() : MessageType.SUCCESS.getJSONName());
        return json;
    }
}
