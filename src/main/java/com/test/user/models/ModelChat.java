/*
 * Holds the conversation as a list of entries, each pairing a sender string with its message text;
 * both replies map onto it.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of VIEW_CHAT (/api/user/chat) and SEND_CHAT_MESSAGE (/api/user/chat/send_message): the
 * ride's messages.
 */
public class ModelChat {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String sender;
        private String message;

        public String getSender() {
            return sender;
        }

        public String getMessage() {
            return message;
        }
    }
}
