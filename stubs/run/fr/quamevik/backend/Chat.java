/*
 * Stand-in part: the messaging paths of the app's own web server (see Backend.java):
 * conversations between two users ("user_to_user") and between a user and a harbour manager's
 * company ("company_to_user"), their messages, unread counts and pending friend requests. The keys
 * are those DOConversation and DOMessage read; dates are "yyyy-MM-dd HH:mm:ss". Companies write
 * only through addCompany/companyWrites (tests); their messages have sender_id 0.
 */
package fr.quamevik.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Chat {

    static class Message {
        final int id, sender;
        final String text, date;
        boolean read;

        Message(int id, int sender, String text) {
            this.id = id;
            this.sender = sender;
            this.text = text;
            this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
    }

    static class Conversation {
        final int id;
        /** The user, and the other user (user_to_user) or 0. */
        final int user, otherUser, company;
        final List<Message> messages = new ArrayList<>();
        long lastChange;

        Conversation(int id, int user, int otherUser, int company) {
            this.id = id;
            this.user = user;
            this.otherUser = otherUser;
            this.company = company;
        }

        boolean has(User me) {
            return user == me.id || otherUser == me.id;
        }
    }

    private final Backend backend;
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<Integer, String> companies = new LinkedHashMap<>();
    private int nextId = 1, nextMessageId = 1, nextCompanyId = 1;
    private long changes;

    Chat(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/quamevik-app/user/conversations", this::list);
        backend.route("GET", "/quamevik-app/user/messages/{id}", this::messages);
        backend.route("POST", "/quamevik-app/user/message", this::send);
        backend.route("DELETE", "/quamevik-app/user/message/{id}", this::removeMessage);
        backend.route("DELETE", "/quamevik-app/user/conversation/{id}", this::removeConversation);
        backend.route("GET", "/quamevik-app/user/notifications", this::notifications);
    }

    /** A harbour manager's company (tests). */
    public int addCompany(String name) {
        synchronized (backend) {
            companies.put(nextCompanyId, name);
            return nextCompanyId++;
        }
    }

    /** A company writes to a user (tests). */
    public void companyWrites(int company, User to, String text) {
        synchronized (backend) {
            add(companyConversation(company, to), 0, text);
        }
    }

    private Conversation companyConversation(int company, User user) {
        for (Conversation conversation : conversations) {
            if (conversation.company == company && conversation.user == user.id) return conversation;
        }
        Conversation conversation = new Conversation(nextId++, user.id, 0, company);
        conversations.add(conversation);
        return conversation;
    }

    private Message add(Conversation conversation, int sender, String text) {
        Message message = new Message(nextMessageId++, sender, text);
        conversation.messages.add(message);
        conversation.lastChange = ++changes;
        return message;
    }

    private Conversation find(User me, String id) {
        for (Conversation conversation : conversations) {
            if (String.valueOf(conversation.id).equals(id) && conversation.has(me)) return conversation;
        }
        return null;
    }

    private int unread(Conversation conversation, User me) {
        int count = 0;
        for (Message message : conversation.messages) {
            if (!message.read && message.sender != me.id) count++;
        }
        return count;
    }

    /** The other user of a user_to_user conversation, null once that account is gone. */
    private User other(Conversation conversation, User me) {
        return backend.users.get(conversation.user == me.id ? conversation.otherUser : conversation.user);
    }

    private Object list(Backend.Request r) {
        User me = r.me();
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.has(me) && (conversation.company != 0 || other(conversation, me) != null)) mine.add(conversation);
        }
        mine.sort((a, b) -> Long.compare(b.lastChange, a.lastChange));
        List<Object> data = new ArrayList<>();
        for (Conversation conversation : mine) {
            String date = conversation.messages.isEmpty() ? "" : conversation.messages.get(conversation.messages.size() - 1).date;
            Map<String, Object> json = Json.obj("conversation_id", conversation.id, "conversation_date", date, "nbNotRead", unread(conversation, me));
            if (conversation.company != 0) {
                json.putAll(Json.obj("conversation_type", "company_to_user", "user_id", 0, "user_login", companies.get(conversation.company),
                        "company_id", conversation.company, "company_name", companies.get(conversation.company)));
            } else {
                User other = other(conversation, me);
                json.putAll(Json.obj("conversation_type", "user_to_user", "user_id", other.id, "user_login", other.login,
                        "friend", backend.area(Friends.class).state(me, other), "idTypeBateau", other.boat.idTypeBateau));
            }
            data.add(json);
        }
        return Json.obj("success", true, "data", data);
    }

    /** The messages, oldest first; those the other side wrote are read from now on. */
    private Object messages(Backend.Request r) {
        Conversation conversation = find(r.me(), r.params.get("id"));
        if (conversation == null) return Json.obj("success", false);
        List<Object> data = new ArrayList<>();
        for (Message message : conversation.messages) {
            if (message.sender != r.me().id) message.read = true;
            data.add(json(message));
        }
        return Json.obj("success", true, "data", data);
    }

    private static Map<String, Object> json(Message message) {
        return Json.obj("message_id", message.id, "sender_id", message.sender, "message", message.text, "message_date", message.date);
    }

    /** type_destinataire 1: receiver_id is a user; 2: a company. Goes to conversation_id when it fits. */
    private Object send(Backend.Request r) {
        User me = r.me();
        String text = r.form("message");
        int receiver = r.formInt("receiver_id", 0);
        Conversation conversation = find(me, r.form("conversation_id"));
        if (text == null || text.trim().isEmpty()) return Json.obj("success", false);
        if (r.formInt("type_destinataire", 1) == 2) {
            if (!companies.containsKey(receiver)) return Json.obj("success", false);
            if (conversation == null || conversation.company != receiver) conversation = companyConversation(receiver, me);
        } else {
            User other = backend.users.get(receiver);
            if (other == null || other == me || backend.area(Friends.class).state(me, other) == 2) return Json.obj("success", false);
            if (conversation == null || conversation.company != 0 || !conversation.has(other)) {
                conversation = null;
                for (Conversation existing : conversations) {
                    if (existing.company == 0 && existing.has(me) && existing.has(other)) conversation = existing;
                }
            }
            if (conversation == null) {
                conversation = new Conversation(nextId++, me.id, other.id, 0);
                conversations.add(conversation);
            }
        }
        Message message = add(conversation, me.id, text);
        return Json.obj("success", true, "conversation_id", conversation.id, "data", json(message));
    }

    private Object removeMessage(Backend.Request r) {
        User me = r.me();
        for (Conversation conversation : conversations) {
            if (!conversation.has(me)) continue;
            if (conversation.messages.removeIf(m -> String.valueOf(m.id).equals(r.params.get("id")))) return Json.obj("success", true);
        }
        return Json.obj("success", false);
    }

    /** The conversation goes for both sides. */
    private Object removeConversation(Backend.Request r) {
        Conversation conversation = find(r.me(), r.params.get("id"));
        return Json.obj("success", conversation != null && conversations.remove(conversation));
    }

    /** pending_friendship: requests received (DOMesAmisV2Fragment); nbNotRead: unread messages. */
    private Object notifications(Backend.Request r) {
        User me = r.me();
        int unread = 0;
        for (Conversation conversation : conversations) {
            if (conversation.has(me) && (conversation.company != 0 || other(conversation, me) != null)) unread += unread(conversation, me);
        }
        return Json.obj("success", true, "pending_friendship", backend.area(Friends.class).pending(me), "nbNotRead", unread);
    }
}
