/*
 * Builds a screen in code where the signed-in account picks a company, browses and filters its
 * contacts, opens a team or direct conversation, reads and sends messages, and opens meeting or
 * call screens. Every portal request goes through work(), which runs one request at a time on a
 * single background thread and posts the result back to the main-thread handler. The busy flag
 * blocks overlapping requests, and generation plus the token snapshot cause stale results to be
 * dropped. An unconfirmed send stays in pending, which locks navigation and editing until the
 * server accepts or definitely rejects it. While the chat page shows, a 5-second polling loop
 * refreshes messages until onStop or a return to contacts.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Contacts, team/direct conversations, and voice/video call entry points. */
public final class CommunicationsActivity extends Activity {
  private final PortalClient portal = new PortalClient();
  /**
   * Single worker thread, so portal requests run strictly one after another; it is a daemon
   * thread, so it does not keep the process alive.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "front-support-chat");
            t.setDaemon(true);
            return t;
          });
  /**
   * Main-thread handler: worker results, cleanups and the polling loop are all posted here, so UI
   * state is only touched on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Volatile because the worker thread reads it when checking whether a request is still current;
   * null means signed out.
   */
  private volatile String token;
  private String language;
  /**
   * True while the spinner's adapter is being replaced, so onItemSelected ignores selections made
   * during that swap.
   */
  private boolean loading;
  /**
   * An empty string means no company, conversation or direct contact is selected; many guards and
   * button states test isEmpty().
   */
  private String company = "";
  private String conversation = "";
  private String directContact = "";
  /**
   * JSON body of a send not yet confirmed by the server. While non-null, it blocks navigation,
   * company changes and editing, and it is resent unchanged on Retry.
   */
  private JSONObject pending;
  private final List<Company> companies = new ArrayList<>();
  /**
   * allContacts is the full list for the company; visibleContacts is the search-filtered subset,
   * and its indices match list positions.
   */
  private List<CommunicationsModel.Contact> allContacts = List.of();
  private List<CommunicationsModel.Contact> visibleContacts = List.of();
  /**
   * True while a work() request is in flight; work() refuses to start another until it is cleared.
   */
  private boolean busy;
  /**
   * Incremented to invalidate in-flight requests; results whose captured stamp differs are
   * discarded.
   */
  private volatile long generation;
  /**
   * True only between onStart and onStop; read by the worker thread and by the polling loop.
   */
  private volatile boolean foreground;
  private View contactsPage;
  private View chatPage;
  private Spinner workspace;
  private ListView people;
  private EditText search;
  private TextView transcript;
  private TextView heading;
  private TextView identity;
  private EditText compose;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(LanguageManager.wrap(base));
  }

  private Button send;
  private Button team;
  private Button peopleButton;
  private Button refresh;
  private Button calls;

  private Button voice;
  private Button videoCall;
  private TextView status;
  /**
   * Holds the back callback registered on API 33+ as a plain Object; it stays null on older
   * releases and after onDestroy.
   */
  private Object predictiveBackCallback;

  /**
   * Self-rescheduling poll that lets CommunicationsModel.poll decide, from chat visibility, busy,
   * the conversation and account currency, whether to refresh. Once foreground is false it returns
   * without reposting, which ends the loop.
   */
  private final Runnable polling =
      new Runnable() {
        @Override
        public void run() {
          if (!foreground) return;
          if (CommunicationsModel.poll(
              foreground && chatPage.getVisibility() == View.VISIBLE,
              busy,
              conversation,
              currentAccount())) {
            refreshChat();
          }
          // Reposts even when no refresh happened, so polling continues every 5 seconds while in
          // the foreground.
          handler.postDelayed(this, 5_000);
        }
      };

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Language is captured once here; every later t() lookup uses this tag.
    language = LanguageManager.currentTag(this);
    ControllerAccountStore.Session session = ControllerAccountStore.load(this);
    // A missing stored session leaves token null, which disables the controls and makes work()
    // refuse requests.
    token = session == null ? null : session.token;
    LinearLayout root = column();
    root.setPadding(dp(20), dp(12), dp(20), dp(12));
    root.setBackgroundColor(getColor(R.color.fronts_background));
    LinearLayout header = row();
    TextView title =
        text(CompanyNavigationText.text(language, CompanyNavigationText.Key.MEETINGS_CONTACTS), 26, true);
    // Width 0 with weight 1 lets the title take the remaining width beside the Close button; -2 is
    // WRAP_CONTENT and -1 is MATCH_PARENT.
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    button(header, t(CommunicationsText.Key.CLOSE), this::leave);
    root.addView(header);
    String name = getIntent().getStringExtra("displayName");
    // Shows the sign-in prompt without a session, the email alone when displayName is absent or
    // blank, otherwise "name · email".
    identity =
        text(
            session == null
                ? t(CommunicationsText.Key.SIGN_IN)
                : name == null || name.isBlank() ? session.email : name + " · " + session.email,
            13,
            false);
    identity.setPadding(0, dp(8), 0, dp(12));
    root.addView(identity);
    root.addView(text(t(CommunicationsText.Key.WORKSPACE), 13, true));
    workspace = new Spinner(this);
    workspace.setContentDescription(t(CommunicationsText.Key.WORKSPACE));
    root.addView(workspace, new LinearLayout.LayoutParams(-1, dp(48)));
    LinearLayout navigation = row();
    // A null contact makes startConversation open the TEAM conversation.
    team = button(navigation, t(CommunicationsText.Key.TEAM), () -> startConversation(null));
    peopleButton = button(navigation, CompanyNavigationText.text(language, CompanyNavigationText.Key.CONTACTS), this::showContacts);
    refresh =
        button(
            navigation,
            t(CommunicationsText.Key.REFRESH),
            () -> {
              // Refresh reloads whatever the current state needs: companies when none is chosen,
              // messages when the chat page is showing, otherwise contacts.
              if (company.isEmpty()) loadCompanies();
              else if (chatPage.getVisibility() == View.VISIBLE) refreshChat();
              else loadContacts();
            });
    root.addView(navigation);
    Button joinMeeting = button(root, NativeMeetingText.text(language, NativeMeetingText.Key.MEETINGS), () -> NativeMeetingsLauncher.openFromOriginalCommunications63(this, portal));
    joinMeeting.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
    // Passes the current company; updateControls disables this button while company is empty or a
    // send is pending.
    calls = button(root, NativeCallText.text(language, NativeCallText.Key.CALLS), () -> NativeCallsLauncher.inbox(this, company));
    calls.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
    // The FrameLayout stacks the contacts page and the chat page; the code keeps exactly one of
    // them VISIBLE.
    FrameLayout body = new FrameLayout(this);
    LinearLayout contacts = column();
    contactsPage = contacts;
    search = new EditText(this);
    search.setSingleLine(true);
    search.setHint(t(CommunicationsText.Key.SEARCH));
    search.setContentDescription(t(CommunicationsText.Key.SEARCH));
    search.setTextColor(getColor(R.color.fronts_text));
    contacts.addView(search, new LinearLayout.LayoutParams(-1, dp(56)));
    people = new ListView(this);
    people.setDividerHeight(dp(1));
    people.setBackgroundColor(getColor(R.color.fronts_background));
    contacts.addView(people, new LinearLayout.LayoutParams(-1, 0, 1));
    body.addView(contacts, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout chat = column();
    chatPage = chat;
    chat.setVisibility(View.GONE);
    heading = text(t(CommunicationsText.Key.START), 20, true);
    heading.setPadding(0, dp(12), 0, dp(12));
    chat.addView(heading);
    LinearLayout calling = row();
    // Voice and video calls target directContact; updateControls hides both buttons for team
    // conversations.
    voice =
        button(
            calling,
            NativeCallText.text(language, NativeCallText.Key.VOICE),
            () -> NativeCallsLauncher.outgoing(this, company, directContact, false));
    videoCall =
        button(
            calling,
            NativeCallText.text(language, NativeCallText.Key.VIDEO),
            () -> NativeCallsLauncher.outgoing(this, company, directContact, true));
    chat.addView(calling);
    ScrollView scroll = new ScrollView(this);
    transcript = text(t(CommunicationsText.Key.CHOOSE), 16, false);
    transcript.setTextIsSelectable(true);
    transcript.setPadding(dp(4), dp(12), dp(4), dp(12));
    scroll.addView(transcript);
    chat.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout editor = row();
    compose = new EditText(this);
    compose.setTextColor(getColor(R.color.fronts_text));
    compose.setMinLines(2);
    compose.setMaxLines(4);
    compose.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    compose.setContentDescription(t(CommunicationsText.Key.SEND));
    editor.addView(compose, new LinearLayout.LayoutParams(0, -2, 1));
    send = button(editor, t(CommunicationsText.Key.SEND), this::sendMessage);
    chat.addView(editor);
    body.addView(chat, new FrameLayout.LayoutParams(-1, -1));
    root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    status = text("", 13, false);
    status.setPadding(0, dp(10), 0, 0);
    root.addView(status);
    setContentView(root);
    workspace.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
            // Ignores selections made while loading, out-of-range positions, and re-selection of
            // the current company, so selecting the active company does not reset the open
            // conversation.
            if (!loading && i >= 0 && i < companies.size() && !companies.get(i).id().equals(company)) {
              changeCompany(companies.get(i).id());
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> p) {}
        });
    people.setOnItemClickListener(
        (p, v, i, id) -> {
          // The position indexes visibleContacts because that list backs the adapter set in
          // filterContacts.
          if (i >= 0 && i < visibleContacts.size()) startConversation(visibleContacts.get(i));
        });
    search.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit re-filters the full contact list against the new search text.
            filterContacts();
          }

          @Override
          public void afterTextChanged(Editable e) {}
        });
    // Sets initial enabled states from the token before any data has loaded.
    updateControls();
    if (Build.VERSION.SDK_INT >= 33) {
      // On API 33+ the predictive back dispatcher routes to navigateBack; older releases reach it
      // through onBackPressed.
      predictiveBackCallback = Api33Back.register(this, this::navigateBack);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // foreground must be set before resuming, because work() refuses requests while it is false.
    foreground = true;
    updateControls();
    // CommunicationsModel.resume chooses what to reload from account currency and from which of
    // companies, company, visible chat and conversation already exist.
    switch (CommunicationsModel.resume(
        currentAccount(),
        !companies.isEmpty(),
        !company.isEmpty(),
        chatPage.getVisibility() == View.VISIBLE,
        !conversation.isEmpty())) {
      case SIGN_IN -> showSignedOut();
      case COMPANIES -> loadCompanies();
      case CONTACTS -> loadContacts();
      case CHAT -> {
        refreshChat();
        // Removing the callback before posting keeps a single polling chain alive.
        handler.removeCallbacks(polling);
        handler.postDelayed(polling, 5_000);
      }
      default -> {}
    }
  }

  @Override
  protected void onStop() {
    foreground = false;
    // Clearing all handler messages stops polling and drops any posted worker results.
    // Incrementing generation makes results still on the worker stale, and clearing busy lets the
    // next onStart issue requests. pending is kept, so a send can still be retried.
    handler.removeCallbacksAndMessages(null);
    generation++;
    busy = false;
    portal.cancelInFlightRequest();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (Build.VERSION.SDK_INT >= 33 && predictiveBackCallback != null) {
      Api33Back.unregister(this, predictiveBackCallback);
      predictiveBackCallback = null;
    }
    portal.cancelInFlightRequest();
    // shutdownNow interrupts the worker; any later work() call hits RejectedExecutionException and
    // reports LOAD_FAILED.
    worker.shutdownNow();
    token = null;
    pending = null;
    if (compose != null) compose.setText("");
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    navigateBack();
  }

  private void navigateBack() {
    // CommunicationsModel.back decides from chat visibility and pending; CONTACTS returns to the
    // list, and any other action leaves the screen.
    if (CommunicationsModel.back(chatPage != null && chatPage.getVisibility() == View.VISIBLE, pending != null)
        == CommunicationsModel.BackAction.CONTACTS) showContacts();
    else leave();
  }

  private void leave() {
    // With no pending send it finishes at once; otherwise a dialog asks first, and Stay dismisses
    // it without action.
    if (pending == null) {
      finish();
      return;
    }
    new AlertDialog.Builder(this)
        .setMessage(t(CommunicationsText.Key.LEAVE_PENDING))
        .setNegativeButton(t(CommunicationsText.Key.STAY), null)
        .setPositiveButton(t(CommunicationsText.Key.LEAVE), (d, w) -> finish())
        .show();
  }


  /**
   * True only when exact is this activity's own PortalClient instance and actualToken equals the
   * current non-null token.
   */
  boolean originalMeetingTransportCurrent63(PortalClient exact, String actualToken) {
    String observed = token;
    return exact == portal && observed != null && actualToken != null && observed.equals(actualToken);
  }

  /**
   * Reloads the stored session on every call, from both threads, and is false when signed out or
   * when another account is now stored.
   */
  private boolean currentAccount() {
    ControllerAccountStore.Session account = ControllerAccountStore.load(this);
    return token != null && account != null && token.equals(account.token);
  }

  /**
   * Resets every piece of account-derived state and rebinds the spinner to the now-empty list, so
   * no previous company remains selectable.
   */
  private void showSignedOut() {
    token = null;
    pending = null;
    company = "";
    conversation = "";
    directContact = "";
    allContacts = List.of();
    companies.clear();
    workspace.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, companies));
    filterContacts();
    transcript.setText("");
    compose.setText("");
    identity.setText(t(CommunicationsText.Key.SIGN_IN));
    contactsPage.setVisibility(View.VISIBLE);
    chatPage.setVisibility(View.GONE);
    status.setText(t(CommunicationsText.Key.SIGN_IN));
    updateControls();
  }

  private void loadCompanies() {
    work(
        () -> portal.companyRows(token, "companies", null),
        value -> {
          loading = true;
          companies.clear();
          JSONArray rows = (JSONArray) value;
          // Caps the rows read at 1,000 and skips non-object entries; optString yields "" for
          // missing companyId or name.
          for (int i = 0; i < rows.length() && i < 1_000; i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null) companies.add(new Company(r.optString("companyId"), r.optString("name")));
          }
          ArrayAdapter<Company> adapter =
              new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, companies);
          // loading brackets the adapter swap so the spinner listener does not act on this
          // repopulation.
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          workspace.setAdapter(adapter);
          loading = false;
          if (companies.isEmpty()) {
            company = "";
            status.setText(t(CommunicationsText.Key.NO_COMPANY));
            updateControls();
          } else {
            // Selecting the first company triggers a contacts load. This works inside a success
            // callback because work() clears busy before calling success.
            changeCompany(companies.get(0).id());
          }
        });
  }

  private void changeCompany(String id) {
    // Switching companies is refused while a send is pending, so that message keeps its
    // conversation and company.
    if (pending != null) {
      status.setText(t(CommunicationsText.Key.PENDING));
      return;
    }
    // Invalidates in-flight results for the previous company before the state is reset.
    generation++;
    company = id;
    conversation = "";
    directContact = "";
    allContacts = List.of();
    search.setText("");
    compose.setText("");
    transcript.setText(t(CommunicationsText.Key.CHOOSE));
    heading.setText(t(CommunicationsText.Key.START));
    showContacts();
    loadContacts();
  }

  private void showContacts() {
    if (!CommunicationsModel.canNavigate(pending != null)) {
      status.setText(t(CommunicationsText.Key.PENDING));
      return;
    }
    // Stops polling. If a request is in flight, it is cancelled and its result invalidated, and
    // busy is cleared so the list page can issue new requests.
    handler.removeCallbacks(polling);
    if (busy) {
      generation++;
      busy = false;
      portal.cancelInFlightRequest();
    }
    contactsPage.setVisibility(View.VISIBLE);
    chatPage.setVisibility(View.GONE);
    updateControls();
  }

  private void loadContacts() {
    if (company.isEmpty()) return;
    // Captures the company now, so the request targets the company chosen when the load began.
    String id = company;
    work(
        () -> portal.communications(token, id, "contacts", null, Map.of()),
        value -> {
          allContacts =
              CommunicationsModel.contacts(((JSONObject) value).optJSONArray("contacts"));
          filterContacts();
          status.setText("");
        });
  }

  private void filterContacts() {
    // Rebuilds visibleContacts and a fresh adapter on each call; an empty allContacts simply
    // empties the list.
    visibleContacts =
        CommunicationsModel.filter(allContacts, search.getText().toString());
    people.setAdapter(
        new ArrayAdapter<>(this, android.R.layout.simple_list_item_2, android.R.id.text1, visibleContacts) {
          @Override
          public View getView(int position, View convert, ViewGroup parent) {
            View row = super.getView(position, convert, parent);
            CommunicationsModel.Contact person = getItem(position);
            // simple_list_item_2 supplies text1 and text2; the name and email here replace the
            // default toString text that ArrayAdapter puts in text1.
            TextView name = row.findViewById(android.R.id.text1);
            TextView email = row.findViewById(android.R.id.text2);
            name.setText(person.name());
            name.setTextColor(getColor(R.color.fronts_text));
            name.setTextSize(16);
            email.setText(person.email());
            email.setTextColor(getColor(R.color.fronts_muted));
            row.setMinimumHeight(dp(64));
            return row;
          }
        });
  }

  private void startConversation(CommunicationsModel.Contact person) {
    if (company.isEmpty() || busy) return;
    if (pending != null) {
      status.setText(t(CommunicationsText.Key.PENDING));
      return;
    }
    String id = company;
    work(
        () -> {
          // A null person requests kind TEAM; a contact requests kind DIRECT with its accountId.
          JSONObject body = new JSONObject().put("kind", person == null ? "TEAM" : "DIRECT");
          if (person != null) body.put("accountId", person.id());
          return portal.communications(token, id, "conversations", body, Map.of());
        },
        value -> {
          JSONObject row = ((JSONObject) value).optJSONObject("conversation");
          String responseId = row == null ? "" : row.optString("conversationId");
          // A missing or invalid conversationId throws, and work() reports the failure as
          // LOAD_FAILED because no send is pending.
          if (!CommunicationsModel.validId(responseId)) {
            throw new IllegalArgumentException("Invalid conversation response");
          }
          conversation = responseId;
          directContact = person == null ? "" : person.id();
          heading.setText(person == null ? t(CommunicationsText.Key.TEAM) : person.label());
          compose.setText("");
          transcript.setText("");
          contactsPage.setVisibility(View.GONE);
          chatPage.setVisibility(View.VISIBLE);
          // Switches to the chat page, restarts a single 5-second polling chain, then fetches
          // messages immediately.
          handler.removeCallbacks(polling);
          handler.postDelayed(polling, 5_000);
          refreshChat();
        });
  }

  private void refreshChat() {
    if (conversation.isEmpty() || company.isEmpty()) return;
    // Snapshots the conversation and company so a later change does not alter the query already
    // queued.
    String id = conversation;
    String tenant = company;
    work(
        () -> portal.communications(token, tenant, "messages", null, Map.of("conversationId", id, "latest", "true")),
        value -> {
          JSONArray rows = ((JSONObject) value).optJSONArray("messages");
          // A response with no messages array or more than 200 rows, or any body longer than 4,000
          // characters, rejects the whole refresh.
          if (rows == null || rows.length() > 200) {
            throw new IllegalArgumentException("Invalid message response");
          }
          StringBuilder out = new StringBuilder();
          for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            String body = r.optString("body");
            if (body.length() > 4_000) {
              throw new IllegalArgumentException("Invalid message length");
            }
            // Each message becomes a name line, a body line and a blank line; for example, A
            // saying hi and then B saying yo gives "A\nhi\n\nB\nyo\n\n".
            out.append(r.optString("displayName")).append('\n').append(body).append("\n\n");
          }
          // Replaces the text only when it differs, so a poll returning the same messages leaves
          // the view untouched.
          if (!out.toString().equals(transcript.getText().toString())) {
            transcript.setText(out);
          }
          status.setText("");
        });
  }

  private void sendMessage() {
    if (busy || conversation.isEmpty()) return;
    try {
      // A non-null pending means Retry: the same JSON, including its clientMessageId, is sent
      // again unchanged.
      if (pending == null) {
        String body = compose.getText().toString().strip();
        if (body.isEmpty()) return;
        if (!CommunicationsModel.validMessageBody(body)) {
          status.setText(
              t(body.length() > 4_000 ? CommunicationsText.Key.LIMIT : CommunicationsText.Key.DELIVERY_REJECTED));
          return;
        }
        pending =
            new JSONObject()
                .put("conversationId", conversation)
                .put("clientMessageId", UUID.randomUUID().toString())
                .put("body", body);
      }
      JSONObject message = pending;
      String tenant = company;
      work(
          () -> portal.communications(token, tenant, "messages", message, Map.of()),
          value -> {
            pending = null;
            compose.setText("");
            status.setText(t(CommunicationsText.Key.SENT));
            refreshChat();
          },
          true);
    } catch (Exception e) {
      // Reached when building the JSON throws; the message is reported as delivery unknown.
      status.setText(t(CommunicationsText.Key.DELIVERY_UNKNOWN));
      updateControls();
    }
  }

  private interface Work {
    Object run() throws Exception;
  }

  private void work(Work action, Consumer<Object> success) {
    work(action, success, false);
  }

  private void work(Work action, Consumer<Object> success, boolean sendingPending) {
    // Requests are silently ignored while another is in flight, while not in the foreground, or
    // when the stored account no longer matches the token.
    if (busy || !foreground || !currentAccount()) return;
    long stamp = generation;
    // This local String is a snapshot of the token, not the identity TextView field; it is
    // compared later to detect an account change.
    String identity = token;
    busy = true;
    updateControls();
    try {
      worker.execute(
        () -> {
          // Checked again on the worker before running. A stale request only clears busy when
          // generation and token are unchanged, which means the stored account changed, and then
          // the signed-out state is shown.
          if (!CommunicationsModel.currentRequest(
              foreground,
              stamp,
              generation,
              Objects.equals(identity, token),
              currentAccount())) {
            handler.post(
                () -> {
                  if (foreground && stamp == generation && Objects.equals(identity, token)) {
                    busy = false;
                    if (!currentAccount()) showSignedOut();
                    else updateControls();
                  }
                });
            return;
          }
          Object result = null;
          Exception error = null;
          try {
            // Any exception from the request is captured and handled on the main thread, not on
            // the worker.
            result = action.run();
          } catch (Exception e) {
            error = e;
          }
          Object outcome = result;
          Exception failure = error;
          handler.post(
              () -> {
                if (!CommunicationsModel.currentRequest(
                    foreground,
                    stamp,
                    generation,
                    Objects.equals(identity, token),
                    currentAccount())) {
                  // A stale result is dropped silently; only an account change within the same
                  // generation and token resets busy and signs out.
                  if (foreground && stamp == generation && Objects.equals(identity, token) && !currentAccount()) {
                    busy = false;
                    showSignedOut();
                  }
                  return;
                }
                // busy is cleared before success runs, so a success callback can start another
                // work() request.
                busy = false;
                try {
                  // Rethrowing the request failure sends it through the same handling as an
                  // exception thrown by the success callback itself.
                  if (failure != null) throw failure;
                  success.accept(outcome);
                } catch (Exception failed) {
                  // A definite rejection of a pending send restores its text for editing and
                  // clears pending. Any other failure keeps pending, showing delivery unknown so
                  // Retry resends it; non-send failures show LOAD_FAILED.
                  if (pending != null
                      && failed instanceof PortalClient.PortalException rejection
                      && CommunicationsModel.definitelyRejectedSend(sendingPending, rejection.status)) {
                    compose.setText(pending.optString("body"));
                    pending = null;
                    status.setText(t(CommunicationsText.Key.DELIVERY_REJECTED));
                  } else {
                    status.setText(
                        t(pending == null
                          ? CommunicationsText.Key.LOAD_FAILED
                          : CommunicationsText.Key.DELIVERY_UNKNOWN));
                  }
                }
                updateControls();
              });
        }
      );
    } catch (RejectedExecutionException e) {
      // Thrown once the worker is shut down; busy is reset so the controls do not stay locked.
      busy = false;
      status.setText(t(CommunicationsText.Key.LOAD_FAILED));
      updateControls();
    }
  }

  /**
   * Must run after every state change. pending disables workspace, contacts, team, compose, calls
   * and voice/video, but send stays enabled and relabelled RETRY so the pending message can be
   * resent.
   */
  private void updateControls() {
    boolean signed = token != null;
    workspace.setEnabled(signed && !busy && pending == null);
    people.setEnabled(signed && !busy && pending == null);
    team.setEnabled(signed && !busy && !company.isEmpty() && pending == null);
    peopleButton.setEnabled(signed && !busy && CommunicationsModel.canNavigate(pending != null));
    refresh.setEnabled(signed && !busy);
    send.setEnabled(signed && !busy && !conversation.isEmpty());
    send.setText(t(pending == null ? CommunicationsText.Key.SEND : CommunicationsText.Key.RETRY));
    compose.setEnabled(signed && !busy && pending == null);
    if (calls != null) calls.setEnabled(signed && !busy && !company.isEmpty() && pending == null);
    if (voice != null) {
      boolean direct = signed && !busy && !directContact.isEmpty() && pending == null;
      voice.setEnabled(direct);
      videoCall.setEnabled(direct);
      // Voice and video are hidden, not just disabled, when no direct contact is open.
      voice.setVisibility(directContact.isEmpty() ? View.GONE : View.VISIBLE);
      videoCall.setVisibility(directContact.isEmpty() ? View.GONE : View.VISIBLE);
    }
  }

  private record Company(String id, String name) {
    @Override
    public String toString() {
      // ArrayAdapter displays toString(), so the spinner shows the company name.
      return name;
    }
  }

  private int dp(int value) {
    // Converts dp to pixels using display density; for example, 48 at density 2.625 gives 126.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private String t(CommunicationsText.Key key) {
    return CommunicationsText.text(language, key);
  }

  private LinearLayout column() {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    return row;
  }

  private LinearLayout row() {
    LinearLayout row = new LinearLayout(this);
    // Default horizontal orientation with children centred vertically.
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    // Bold text uses the main text color; other text uses the muted color.
    view.setTextColor(getColor(bold ? R.color.fronts_text : R.color.fronts_muted));
    if (bold) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  /** Predictive back registration, only used on API 33+. */
  private static final class Api33Back {
    /**
     * Registers at default priority and returns the callback so unregister can later remove that
     * same instance.
     */
    static Object register(Activity activity, Runnable action) {
      OnBackInvokedCallback callback = action::run;
      activity
          .getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
      return callback;
    }

    static void unregister(Activity activity, Object callback) {
      activity
          .getOnBackInvokedDispatcher()
          .unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
  }

  private Button button(LinearLayout parent, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    // Keeps the label's case, sets a 48dp minimum height, and appends the button to parent in call
    // order.
    button.setAllCaps(false);
    button.setTextColor(getColor(R.color.fronts_blue));
    button.setMinHeight(dp(48));
    button.setOnClickListener(v -> action.run());
    parent.addView(button);
    return button;
  }
}
