/*
 * Shows one chat conversation and keeps it current, starting from either a known conversation or a
 * boat whose owner is the other participant. initViews wires the back, delete-mode, send and
 * keyboard-touch listeners, then starts GetMessages when conversation is set or GetConversations
 * when only boat is set. GetConversations looks for the conversation whose participant is the
 * boat's owner and then starts GetMessages. Each GetMessages completion rebuilds the list only
 * when message ids changed and schedules refresh 15 seconds later, which keeps polling until
 * onDestroy sets destroy. SendMessage and DeleteMessage call the web services, and each list
 * change ends with a new adapter and refreshOffset scrolling to the last row.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOMessagesChatAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOConversation;
import fr.quamevik.app.models.DOMessage;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOKeyboardEditText;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOChatFragment extends Fragment {

    /**
     * Host activity cast in onAttach; it supplies back navigation, the shared loading overlay and
     * the message notification refresh.
     */
    private DOMainActivity activity;

    private ListView chatListView;
    private DOKeyboardEditText messageEditText;
    private ImageView settingsImageView;
    /**
     * Messages currently shown: replaced by GetMessages when ids change, appended to locally on
     * send and shrunk after a successful delete.
     */
    private ArrayList<DOMessage> arrayOfMessages;
    private DOMessagesChatAdapter messagesChatAdapter;

    /**
     * Delete mode, toggled by the settings image and copied into every new adapter so rows can
     * offer removal through removeMessage.
     */
    private boolean isDelete;
    /**
     * Set in onDestroy; refresh checks it so the 15-second polling chain stops once the fragment
     * is gone.
     */
    private boolean destroy;

    /**
     * Makes activity.refreshNotifMessage run only on the first GetMessages completion of this
     * fragment, not on every poll.
     */
    private boolean refreshNotifAccueil;

    /**
     * Set by the caller before the view is built; whether it or boat is set decides the title and
     * which task initViews starts.
     */
    public DOConversation conversation;
    public DOBoat boat;

    /**
     * Conversation id used when sending and deleting; stays 0 until a conversation is known or a
     * send returns conversation_id.
     */
    public int idCurrentConversation;

    /**
     * Optional list screen refreshed after every GetMessages completion so it reflects the latest
     * messages.
     */
    public DOMesAmisV2Fragment mesAmisV2Fragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment must be attached to a DOMainActivity; any other host makes this cast throw
        // ClassCastException.
        activity = ((DOMainActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_chat, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews runs here because it needs getView() and the activity, both available by this
        // point.
        initViews();
    }

    private void initViews() {

        arrayOfMessages = new ArrayList<DOMessage>();

        // A zero or negative id is treated as no conversation yet, leaving idCurrentConversation
        // unchanged.
        if (conversation != null && conversation.getIdConversation() > 0) {
            idCurrentConversation = conversation.getIdConversation();
        }

        ((ImageView)getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView contactTextView = (TextView)getView().findViewById(R.id.contactTextView);
        contactTextView.setTypeface(DOFonts.getBarlowBold(activity));


        // The title prefers the boat owner's name; otherwise it depends on the conversation type,
        // which must be non-null because equals is called on it.
        if (boat != null) {
            contactTextView.setText(boat.getNomUtilisateur());
        }else if (conversation != null) {

            if (conversation.getConversationType().equals("user_to_user")) {
                contactTextView.setText(conversation.getParticipant());
            }else {
                contactTextView.setText(conversation.getCompanyName());
            }

        }

        chatListView = (ListView)getView().findViewById(R.id.chatListView);
        messageEditText = ((DOKeyboardEditText)getView().findViewById(R.id.messageEditText));

        settingsImageView = ((ImageView)getView().findViewById(R.id.settingsImageView));
        settingsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is hidden while the adapter is swapped and refreshOffset makes it
                // visible again after scrolling to the end, so the jump is not seen.
                chatListView.setVisibility(View.INVISIBLE);
                if (isDelete)  {
                    isDelete = false;

                    messagesChatAdapter = new DOMessagesChatAdapter(activity, R.layout.row_message_chat, arrayOfMessages);
                    messagesChatAdapter.isDelete = isDelete;
                    messagesChatAdapter.chatFragment = DOChatFragment.this;
                    chatListView.setAdapter(messagesChatAdapter);
                    refreshOffset();
                }else {
                    isDelete = true;

                    messagesChatAdapter = new DOMessagesChatAdapter(activity, R.layout.row_message_chat, arrayOfMessages);
                    messagesChatAdapter.isDelete = isDelete;
                    messagesChatAdapter.chatFragment = DOChatFragment.this;
                    chatListView.setAdapter(messagesChatAdapter);
                    refreshOffset();
                }
            }
        });

        ((ImageView)getView().findViewById(R.id.sendImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a truly empty field is ignored; text made only of spaces is still sent.
                if (messageEditText.getText().toString().length() == 0) return;

                closeKeyboardAction();

                // show the sent message locally before the server answers
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The local copy gets the current device time and the stored user id as sender, so
                // it can be shown as sent before the server replies.
                DOAppPreferences data = new DOAppPreferences(activity);

                String date = df.format(new Date());

                DOMessage message = new DOMessage();
                message.setDate(date);
                message.setIdSender(data.getIdUser());
                message.setMessage(messageEditText.getText().toString());

                // This temporary entry stays until a later GetMessages returns a list whose ids
                // differ, which then replaces the whole list.
                arrayOfMessages.add(message);

                messagesChatAdapter = new DOMessagesChatAdapter(activity, R.layout.row_message_chat, arrayOfMessages);
                messagesChatAdapter.isDelete = isDelete;
                messagesChatAdapter.chatFragment = DOChatFragment.this;
                chatListView.setAdapter(messagesChatAdapter);


                SendMessage sendMessage = new SendMessage();
                // The text is copied into the task before the field is cleared below; reversing
                // the order would send an empty message.
                sendMessage.message = messageEditText.getText().toString();
                sendMessage.startTask();
                messageEditText.setText("");

                // The 200 ms delay lets the list lay out the new adapter before scrolling to its
                // last row.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshOffset();
                    }
                }, 200);
            }
        });

        messageEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // scroll to the last message once the keyboard is shown
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshOffset();
                    }
                }, 1000);

                // Returning false leaves the touch to the edit text's normal handling, so focus
                // and the keyboard still work.
                return false;
            }
        });

        arrayOfMessages = new ArrayList<DOMessage>();

        // With neither conversation nor boat set, no task starts and the list stays empty.
        if (conversation != null) {
            GetMessages getMessages = new GetMessages();
            getMessages.startTask();
        }else {
            if (boat != null) {
                // check if conversation exists for this boat
                GetConversations getConversations = new GetConversations();
                getConversations.startTask();
            }
        }
    }

    public void refresh() {
        // Each GetMessages completion schedules this method, so returning here is what ends the
        // polling loop.
        if (destroy) return;
        GetMessages getMessages = new GetMessages();
        getMessages.startTask();
    }

    public void refreshOffset() {

        // Posted so it runs after the list has processed its new adapter; the count check avoids
        // selecting index -1 on an empty list.
        this.chatListView.post(new Runnable() {
            @Override
            public void run() {

                if (chatListView.getCount() > 0) {
                    chatListView.setSelection(chatListView.getCount() -1);
                }

                // Always makes the list visible again, undoing the hide done by the settings
                // toggle.
                chatListView.setVisibility(View.VISIBLE);
            }
        });

    }

    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * Compares sizes, then ids position by position: ids 3,5 versus 3,5 match, 3,5 versus 5,3 do
     * not; a change of text under the same id goes unnoticed.
     */
    private boolean sameMessages(ArrayList<DOMessage> a, ArrayList<DOMessage> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).getIdMessage() != b.get(i).getIdMessage()) return false;
        }
        return true;
    }

    public void onResume() {
        super.onResume();
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeKeyboardAction();
        destroy = true;
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // User Action
    // ---------------------------------------------------------------------------------------------------------------------------

    public void removeMessage(final DOMessage message) {

        // Only the positive button starts the deletion; the loading overlay shown there is hidden
        // again in DeleteMessage.onPostExecute.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.Souhaitez_vous_supprimer_ce_message))
                .setPositiveButton(R.string.OUI,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                DeleteMessage deleteMessage = new DeleteMessage();
                                // The fragment's conversation may be null when the chat started
                                // from a boat; DeleteMessage then falls back to
                                // idCurrentConversation.
                                deleteMessage.conversation = conversation;
                                deleteMessage.message = message;
                                deleteMessage.startTask();
                            }
                        })
                .setNegativeButton(R.string.NON,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .show();
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Web worker
    // ---------------------------------------------------------------------------------------------------------------------------

    public class GetConversations extends DOAsyncTask {

        /**
         * Result of fetching all the user's conversations, read back on the main thread in
         * onPostExecute.
         */
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... unused) {
            resultFlux = DOCompteWebServices.getAllConversations(activity);
            return null;
        }

        protected void onPostExecute(Void unused) {

            // Hides the shared loading overlay whether or not the call succeeded.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);

            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                JSONArray jArray = null;
                try {
                    jArray = resultFlux.getResultDict().getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jArray != null) {

                    // Stops at the first conversation whose participant id equals the boat owner's
                    // id; later matches are ignored.
                    for (int i=0;i<jArray.length();i++) {
                        JSONObject object = null;
                        try {
                            object = (JSONObject)jArray.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (object != null) {
                            DOConversation conversationTmp = new DOConversation(object, activity);
                            System.out.println("LOGCHAT conversationTmp"+conversationTmp.getParticipantID()+" "+boat.getIdUtilisateur());
                            // boat is non-null here because this task is only started when boat is
                            // set and conversation is not.
                            if (conversationTmp.getParticipantID() == boat.getIdUtilisateur()) {
                                conversation = conversationTmp;
                                idCurrentConversation = conversationTmp.getIdConversation();
                                break;
                            }
                        }
                    }

                }
            }

            // When no conversation matches, no messages load and no polling starts; the list stays
            // as it is until a message is sent.
            if (conversation != null) {
                System.out.println("LOGCHAT conversationTmp OKOKOKOK");
                GetMessages getMessages = new GetMessages();
                getMessages.startTask();
            }
        }

    }

    public class GetMessages extends DOAsyncTask {

        public String message;

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... unused) {
            // Without a conversation the request is skipped and resultFlux stays null, yet
            // onPostExecute still schedules the next poll.
            if (conversation != null) {
                resultFlux = DOCompteWebServices.getConversationMessages(activity, conversation.getIdConversation());
            }
            return null;
        }

        protected void onPostExecute(Void unused) {

            // On any failure the shown list is kept unchanged and polling continues.
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                JSONArray jArray = null;
                try {
                    jArray = resultFlux.getResultDict().getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ArrayList<DOMessage> messages = new ArrayList<DOMessage>();

                if (jArray != null) {

                    for (int i=0;i<jArray.length();i++) {
                        JSONObject object = null;
                        try {
                            object = (JSONObject) jArray.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (object != null) {
                            DOMessage message = new DOMessage(object, activity);
                            messages.add(message);
                        }
                    }

                }

                // check list change
                if (!sameMessages(messages, arrayOfMessages)) {
                    // Rebuilding only on a change keeps the 15-second poll from resetting the
                    // adapter and scroll position when nothing is new.
                    arrayOfMessages = messages;
                    messagesChatAdapter = new DOMessagesChatAdapter(activity, R.layout.row_message_chat, arrayOfMessages);
                    messagesChatAdapter.isDelete = isDelete;
                    messagesChatAdapter.chatFragment = DOChatFragment.this;
                    chatListView.setAdapter(messagesChatAdapter);
                    refreshOffset();
                }
            }



            if (mesAmisV2Fragment != null) {
                mesAmisV2Fragment.refresh();
            }

            // poll for new messages
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 15000);

            // The flag is set before the call so later polls skip it.
            if (!refreshNotifAccueil) {
                refreshNotifAccueil = true;
                activity.refreshNotifMessage();
            }
        }

    }



    public class SendMessage extends DOAsyncTask {

        public String message;

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... unused) {

            // With no conversation but a boat, the owner is addressed as a user with type 1 and
            // idCurrentConversation, which is 0 on the first message.
            if (conversation != null) {

                // Type 1 targets the participant and type 2 the company. Any other conversation
                // type sends nothing, leaves resultFlux null and triggers a refetch.
                if (conversation.getConversationType().equals("user_to_user")) {
                    resultFlux = DOCompteWebServices.sendUserMessage(message, idCurrentConversation, conversation.getParticipantID(), 1, activity);
                }else {
                    if (conversation.getConversationType().equals("company_to_user")) {
                        resultFlux = DOCompteWebServices.sendUserMessage(message, idCurrentConversation, conversation.getCompanyId(), 2, activity);
                    }
                }
            }else {

                if (boat != null) {
                    resultFlux = DOCompteWebServices.sendUserMessage(message, idCurrentConversation, boat.getIdUtilisateur(), 1, activity);
                }

            }
            return null;
        }

        protected void onPostExecute(Void unused) {

            // A missing conversation_id is ignored and the previous idCurrentConversation is kept.
            if (resultFlux != null && resultFlux.isSuccess()) {
                try {
                    idCurrentConversation = resultFlux.getResultDict().getInt("conversation_id");
                } catch (JSONException e) {

                }
            } else {
                // On failure the typed text is put back in the field.
                messageEditText.setText(message);
            }

            // The first message to a boat's owner made the conversation: it is looked up as at the
            // opening, so its messages load and the poll follows it.
            if (conversation == null && boat != null) {
                new GetConversations().startTask();
                return;
            }
            // Reloading replaces the locally added message with the server's list, whether or not
            // the send succeeded.
            GetMessages getMessages = new GetMessages();
            getMessages.startTask();
        }

    }

    public class DeleteMessage extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public DOConversation conversation;
        public DOMessage message;

        @Override
        protected Void doInBackground(Void... unused) {
            // Uses the task's own conversation when present, otherwise the id learned from loading
            // or sending.
            resultFlux = DOCompteWebServices.removeUserMessage(message.getIdMessage(), conversation != null ? conversation.getIdConversation() : idCurrentConversation, activity);
            return null;
        }

        protected void onPostExecute(Void unused) {

            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);

            // remove the deleted message from the list
            if (resultFlux != null && resultFlux.isSuccess()) {

                // The loop breaks right after removing so the iteration never continues over the
                // changed list, which would throw ConcurrentModificationException.
                for (DOMessage messageTmp : arrayOfMessages) {
                    if (messageTmp.getIdMessage() == message.getIdMessage()) {
                        arrayOfMessages.remove(messageTmp);
                        break;
                    }
                }
            }

            // The adapter is rebuilt even when the deletion failed, so the list is simply redrawn
            // unchanged.
            messagesChatAdapter = new DOMessagesChatAdapter(activity, R.layout.row_message_chat, arrayOfMessages);
            messagesChatAdapter.isDelete = isDelete;
            messagesChatAdapter.chatFragment = DOChatFragment.this;
            chatListView.setAdapter(messagesChatAdapter);

            refreshOffset();
        }

    }

}
