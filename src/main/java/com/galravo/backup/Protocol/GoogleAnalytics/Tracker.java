/*
 * Sends analytics hits to Google Analytics through one shared tracker, created on the first
 * getInstance call with its dispatch period and tracking id read from app resources. A static
 * block fills TrackerFactory's event mapping table when this class is initialized. send(EventsMap)
 * walks every event in the batch. Campaign and simple-field events are gathered into one builder
 * and sent once at the end, while custom, payment and timing events are sent one by one. Custom
 * events are renamed through TrackerFactory.resolveMappedEvent, and backup menu events can be
 * merged across calls into one combined hit through the sync, action and label fields.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.R;

import java.util.Map;
import java.util.logging.Level;

class Tracker implements ITracker {
    private final Context mContext;

    private static Tracker instance;
    /**
     * Created in getInstance; every hit sent by this class goes through it.
     */
    private com.google.android.gms.analytics.Tracker mTracker = null;
    /**
     * Pending parts of a combined backup hit. They outlive a single send call on the shared
     * instance and are cleared together only once all three are set.
     */
    private String sync = null;
    private String action = null;
    private String label = null;

    static {
        //Main Menu
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Backup", "first try"),"Main-Menu__גיבוי__First Default Backup");
        // Keys are category__action[__label] strings of incoming events. Values are
        // category__action__label triples that resolveMappedEvent splits on "__". A value ending
        // in "__" splits into two parts, so the event keeps its own label. A value ending in "__ "
        // keeps a single space as the label.
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Media Backup", "first try"),"Main-Menu__גיבוי__First Default Backup");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Backup", "not first try"),"Main-Menu__גיבוי__Granular Backup");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Media Backup", "not first try"),"Main-Menu__גיבוי__Granular Backup");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Restore", null),"Main-Menu__שחזור__ ");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Media Backup", null),"Main-Menu__גיבוי קבצי מדיה__ ");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Media Restore", null),"Main-Menu__שחזור__ ");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Backup", null),"Main-Menu__גיבוי__");
        // Same key as the Media Backup entry with no label above; HashMap.put keeps this later
        // value.
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Sync", "Media Backup", null),"Main-Menu__גיבוי__");

        //Preferences
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Save settings", "contacts", "on"),"preferences__(אנשי קשר (מהמכשיר");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Save settings", "meetings", "on"),"preferences__תזכורות יומן");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Save settings", "sms", "on"),"preferences__הודעות SMS");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Save settings", "image files", "on"),"preferences__קבצי תמונה");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Save settings", "audio files", "on"),"preferences__קבצי קול");
        TrackerFactory.putEventMapValue(TrackerFactory.composeMapValueForEvent("Save settings", "video files", "on"),"preferences__קבצי וידאו");

    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private Tracker(final Context context) {
        super();
        this.mContext = context;
    }

    /**
     * The first call fixes the instance and its context; later calls ignore their argument and
     * return it.
     */
    public static Tracker getInstance(final Context context) {
        if (instance == null) {
            instance = new Tracker(context);
            // Both settings come from resources, so the dispatch period and tracking id change
            // there, not in code.
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(context.getResources().getInteger(R.integer.ga_dispatchPeriod));
            instance.mTracker = GoogleAnalytics.getInstance(context).newTracker(context.getResources().getString(R.string.ga_trackingId));
        }
        return instance;
    }

    @Override
    public void activityStart(final Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        // Every reported activity start also sends an app view hit.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void activityStop(final Activity activity) {
        // Stop is only reported to the library; no hit is sent.
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    @Override
    public void send(final IEvent event) {
        // Wraps the single event in a one-element EventsMap so both overloads share the loop
        // below.
        send(new EventsMap.Builder().add(event).build());
    }

    @Override
    public void send(final EventsMap eventsMap) {
        // Shared by every campaign and simple event in this batch, so their parameters merge into
        // one hit. A later simple event with the same field overwrites the earlier value.
        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        for (IEvent event : eventsMap) {
            try {
                // A type that does not match its class throws; the catch below logs it and the
                // loop goes on.
                switch (event.getEventType()) {
                    case IEvent.EVENT_TYPE_CAMPAIGN:
                        eventBuilder.setCampaignParamsFromUrl(((CampaignEvent) event).getUrl());
                        break;
                    case IEvent.EVENT_TYPE_SIMPLE_EVENT:
                        eventBuilder.set(((SimpleEvent) event).getField(), ((SimpleEvent) event).getValue());
                        break;
                    case IEvent.EVENT_TYPE_CUSTOM_EVENT:
                        // Null means exclusive mapping mode found no usable mapping, and the event
                        // is dropped with nothing logged.
                        final Event mappedEvent = TrackerFactory.resolveMappedEvent((Event) event);
                        if(mappedEvent != null) {
                            // Main-Menu__Action__Label
                            if ("Main-Menu".equals(mappedEvent.getCategory())) {
                                // Any mapped Main-Menu event sets the sync part, including those
                                // whose action is not the backup one.
                                sync = "Backup";
                                if ("גיבוי".equals(mappedEvent.getAction())) {
                                    if (mappedEvent.getLabel() != null) {
                                        // Worked case: Sync/Backup/first try maps to Main-Menu,
                                        // the backup action and First Default Backup, so action
                                        // takes that label. A later mapped backup event whose
                                        // label contains MB fills label.
                                        if ("First Default Backup".equals(mappedEvent.getLabel())) {
                                            action = mappedEvent.getLabel();
                                        }else if ("Granular Backup".equals(mappedEvent.getLabel())) {
                                            action = mappedEvent.getLabel();
                                        }else if (mappedEvent.getLabel().contains("MB")) {
                                            label = mappedEvent.getLabel();
                                        }
                                    }
                                }
                            }

                            // A combined hit is sent only when all three are set, e.g. category
                            // Backup, action Granular Backup and the MB label; the event that
                            // completed the set is not sent on its own. Otherwise the mapped event
                            // goes out alone, so the event that set action is still sent
                            // separately.
                            if (sync != null && action != null && label != null) {
                                mTracker.send(new HitBuilders.EventBuilder().setCategory(sync).setAction(action).setLabel(label).build());
                                sync = null;
                                action = null;
                                label = null;
                            }else{
                                final HitBuilders.EventBuilder eventBuilder1 = new HitBuilders.EventBuilder(mappedEvent.getCategory(), mappedEvent.getAction()).setLabel(mappedEvent.getLabel());
                                // The value is only set when the event carries one; the label is
                                // passed as is, even when null.
                                if (mappedEvent.getValue() != null) {
                                    eventBuilder1.setValue(mappedEvent.getValue());
                                }
                                mTracker.send(eventBuilder1.build());
                            }
                        }

                        break;
                    case IEvent.EVENT_TYPE_PAYMENT:
                        // Any other subtype sends nothing.
                        switch (((IPaymentEvent) event).getPaymentEventType()) {
                            // Item and transaction hits are sent right away, each on its own, and
                            // are never merged into the batch builder.
                            case IPaymentEvent.PAYMENT_EVENT_TYPE_ITEM:
                                mTracker.send(new HitBuilders.ItemBuilder()
                                        .setTransactionId(((PaymentTransactionItem) event).getTransactionID())
                                        .setName(((PaymentTransactionItem) event).getName())
                                        .setSku(((PaymentTransactionItem) event).getSKU())
                                        .setCategory(((PaymentTransactionItem) event).getCategory())
                                        .setPrice(((PaymentTransactionItem) event).getPrice())
                                        .setQuantity(((PaymentTransactionItem) event).getQuantity())
                                        .setCurrencyCode(((PaymentTransactionItem) event).getCurrencyCode())
                                        .build());
                                break;
                            case IPaymentEvent.PAYMENT_EVENT_TYPE_TRANSACTION:
                                mTracker.send(new HitBuilders.TransactionBuilder()
                                        .setTransactionId(((PaymentTransactionEvent) event).getTransactionID())
                                        .setAffiliation(((PaymentTransactionEvent) event).getAffiliation())
                                        .setRevenue(((PaymentTransactionEvent) event).getRevenue())
                                        .setTax(((PaymentTransactionEvent) event).getTax())
                                        .setShipping(((PaymentTransactionEvent) event).getShipping())
                                        .setCurrencyCode(((PaymentTransactionEvent) event).getCurrencyCode())
                                        .build());
                                break;
                        }
                        break;
                    case IEvent.EVENT_TYPE_TIMING:
                        final Timing timing = (Timing) event;
                        // The timing's name is sent as the timing variable, and its value as the
                        // timing value.
                        mTracker.send(new HitBuilders.TimingBuilder()
                                .setCategory(timing.getCategory())
                                .setValue(timing.getValue())
                                .setVariable(timing.getName())
                                .setLabel(timing.getLabel())
                                .build());
                        break;
                }
            } catch (Exception e) {
                // Only the event's string form is logged, not the exception, and the loop moves on
                // to the next event.
                BackupLog.log(Level.WARNING, "Unable to send analytics event " + event);
            }
        }
        final Map<String, String> params = eventBuilder.build();
        // Sends the merged campaign and simple-event parameters as one hit, and is skipped when
        // the built map is empty.
        if (params.size() > 0) {
            mTracker.send(params);
        }
    }
}
