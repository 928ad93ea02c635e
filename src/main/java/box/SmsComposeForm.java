/*
 * Drives SMS entry screens whose layout and command handling are chosen by mode. Mode 0 takes a
 * number and a send time and hands them to Session for scheduled sending, modes 2 to 6 compose a
 * message and send it through SmsSender, and mode 1 shows the recent-number list and writes the
 * pick back into Session.instance.composeForm. Recent numbers live in their own record store as
 * one record of at most five UTF strings; they are loaded when a phone field is built and
 * rewritten before each send. In mode 1 the caller must assign recentNumbers and then call
 * buildUi, because the constructor skips it. In mode 0, show starts a thread that rebuilds the
 * form as the send-time choice changes, until finished is set.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import engine.StringUtil;
import platform.Platform;
import sms.SmsCallback;
import sms.SmsSender;

final class SmsComposeForm extends Form
    implements SmsCallback, CommandListener, Runnable, ItemCommandListener
{

    /**
     * Created only for modes 2 to 6; it stays null in modes 0 and 1, which never send directly.
     */
    private SmsSender smsSender;
    public TextField phoneField;
    public DateField sendDateField;
    /**
     * Exists only in modes 2 to 6. In mode 3 it is never appended, so it holds text set through
     * setMessageText without showing it.
     */
    public TextField messageField;
    /**
     * Built only in mode 1, where it is shown instead of the form.
     */
    public List numberList;
    public ChoiceGroup sendTimeGroup;
    public byte mode;
    private Command backCommand;
    private Command sendCommand;
    private Command recentNumbersCommand;
    private Command addPostcardCommand;
    /**
     * Set while a message is in flight; the Displayable command handler ignores all commands until
     * onSent or onNotSent clears it.
     */
    private boolean sending;
    /**
     * Written on the UI thread and read by the polling thread in run; volatile so the loop sees
     * the change and exits.
     */
    private volatile boolean finished;
    /**
     * Ordered oldest first, newest last, with at most five entries after a save.
     */
    private Vector recentNumbers;
    /**
     * Starts at 0, matching the initial selection, so run acts only when the choice actually
     * changes.
     */
    private int lastTimeIndex;
    private StringItem sendNowItem;
    public ChoiceGroup translitGroup;
    /**
     * Cleared by show before the polling thread starts; run exits at once when it is set.
     */
    private boolean stopped;

    /**
     * Mode 1 skips buildUi here because its list is built from recentNumbers, which the caller
     * must assign first.
     */
    public SmsComposeForm(String title, byte mode)
    {
        super(title);
        this.mode = mode;
        if(mode != 1)
            buildUi();
    }

    /**
     * Appends items and commands for the current mode; values outside 0 to 6 produce an empty
     * form.
     */
    private void buildUi()
    {
        switch(mode)
        {
        default:
            break;

        case 0:
            phoneField = new TextField("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043D\u043E\u043C\u0435\u0440", null, 15, TextField.PHONENUMBER);
            recentNumbersCommand = new Command("\u041F\u043E\u0441\u043B\u0435\u0434\u043D\u0438\u0435 \u043D\u043E\u043C\u0435\u0440\u0430", Command.BACK, 0);
            phoneField.addCommand(recentNumbersCommand);
            append(phoneField);
            phoneField.setItemCommandListener(this);
            // Index 0 clears the schedule in sendWithTiming, and index 1 makes run insert a date
            // field.
            String choices[] = {
                "\u0421\u0435\u0439\u0447\u0430\u0441", "\u0412 \u0443\u043A\u0430\u0437\u0430\u043D\u043D\u043E\u0435 \u0432\u0440\u0435\u043C\u044F"
            };
            sendTimeGroup = new ChoiceGroup("\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C", Choice.EXCLUSIVE, choices, null);
            append(sendTimeGroup);
            sendCommand = new Command("\u0414\u0430\u043B\u0435\u0435", Command.ITEM, 0);
            backCommand = new Command("\u041D\u0430\u0437\u0430\u0434", Command.BACK, 0);
            addCommand(sendCommand);
            addCommand(backCommand);
            // Button whose default command is sendCommand, so pressing it arrives in
            // commandAction(Command, Item). It must stay last, because run replaces the last item
            // when the choice changes.
            sendNowItem = new StringItem(null, "\u0414\u0430\u043B\u0435\u0435", Item.BUTTON);
            sendNowItem.setLayout(Item.LAYOUT_CENTER);
            sendNowItem.setDefaultCommand(sendCommand);
            append(sendNowItem);
            sendNowItem.setItemCommandListener(this);
            // Called after phoneField exists because it prefills that field with the newest saved
            // number.
            loadRecentNumbers();
            setCommandListener(this);
            break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            // Passes this form as the SmsCallback the sender reports to.
            smsSender = new SmsSender(this);
            phoneField = new TextField(StringUtil.localize("To:"), null, 15, TextField.PHONENUMBER);
            recentNumbersCommand = new Command("\u041F\u043E\u0441\u043B\u0435\u0434\u043D\u0438\u0435 \u043D\u043E\u043C\u0435\u0440\u0430", Command.BACK, 0);
            phoneField.addCommand(recentNumbersCommand);
            append(phoneField);
            phoneField.setItemCommandListener(this);
            // Holds one unchecked option. It is appended only in modes 2, 4 and 5, so in modes 3
            // and 6 the user cannot check it and the text is sent as typed.
            translitGroup = new ChoiceGroup(null, Choice.MULTIPLE);
            translitGroup.append(StringUtil.localize("Translit:"), null);
            if(mode == 3)
                messageField = new TextField("Hidden", null, 1000, TextField.ANY);
            else
            {
                messageField = new TextField(StringUtil.localize("Text:"), null, 1000, TextField.ANY);
                append(messageField);
                if(mode != 6)
                    append(translitGroup);
            }
            sendCommand = new Command(StringUtil.localize("Send"), Command.ITEM, 0);
            backCommand = new Command(StringUtil.localize("Back"), Command.BACK, 0);
            addCommand(sendCommand);
            addCommand(backCommand);
            // Only mode 2 gets this command; elsewhere the field stays null and the comparisons
            // against it in the handlers never match.
            if(mode == 2)
            {
                addPostcardCommand = new Command(StringUtil.localize("Add postcard"), Command.ITEM, 0);
                addCommand(addPostcardCommand);
            }
            loadRecentNumbers();
            setCommandListener(this);
            break;

        case 1:
            // Copies the numbers newest first, so stored [a, b, c] becomes list entries c, b, a.
            int i = recentNumbers.size();
            String numbers[] = new String[i];
            for(int j = 0; j < i; j++)
                numbers[j] = (String)recentNumbers.elementAt((i - 1) - j);

            numberList = new List("\u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u043D\u043E\u043C\u0435\u0440", Choice.IMPLICIT, numbers, null);
            sendCommand = new Command("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044C", Command.OK, 0);
            backCommand = new Command("\u041D\u0430\u0437\u0430\u0434", Command.BACK, 0);
            numberList.addCommand(sendCommand);
            numberList.addCommand(backCommand);
            numberList.setCommandListener(this);
            return;
        }
    }

    /**
     * Mode 1 puts the list on screen; every other known mode shows the form itself.
     */
    public final void show(MIDlet midlet)
    {
        switch(mode)
        {
        default:
            break;

        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            Display.getDisplay(midlet).setCurrent(this);
            break;

        case 1:
            Display.getDisplay(midlet).setCurrent(numberList);
            break;
        }
        // Each mode 0 show clears both flags and starts a fresh polling thread.
        if(mode == 0)
        {
            finished = false;
            stopped = false;
            (new Thread(this)).start();
        }
        // Appends a blank string item and removes it at once, leaving the item count unchanged.
        append(" ");
        delete(size() - 1);
    }

    /**
     * Valid only in modes 2 to 6, where messageField exists.
     */
    public final void setMessageText(String s)
    {
        messageField.setString(s);
    }

    /**
     * Called on Session.instance.composeForm by a mode 1 list to fill in the chosen number.
     */
    private void setPhoneNumber(String s)
    {
        phoneField.setString(s);
    }

    /**
     * Makes five readUTF calls on the first record. With fewer numbers stored, the end-of-stream
     * exception is caught and the numbers read so far are kept, so a record of three numbers
     * yields three. An empty or missing store leaves the list empty and the field untouched.
     */
    private void loadRecentNumbers()
    {
        recentNumbers = new Vector();
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("VoiceCardRMSPhone", true);
            if(recordstore.getNumRecords() > 0)
            {
                RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, true);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordenumeration.nextRecord());
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                for(int i = 0; i < 5; i++)
                    recentNumbers.addElement(datainputstream.readUTF());

            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(RecordStoreNotOpenException recordstorenotopenexception) { }
            catch(RecordStoreException recordstoreexception) { }
        }
        // Prefills the newest number, which is the last element.
        if(recentNumbers.size() != 0)
            phoneField.setString((String)recentNumbers.elementAt(recentNumbers.size() - 1));
    }

    /**
     * Keeps at most five numbers by dropping the oldest first. The drop happens before the
     * duplicate check, so sending c with [a, b, c, d, e] stored leaves [b, c, d, e]. A number
     * already present is not moved to the end, so it does not become the one prefilled next time.
     */
    private void saveRecentNumbers()
    {
        if(recentNumbers.size() >= 5)
            recentNumbers.removeElementAt(0);
        boolean found = false;
        int i = recentNumbers.size();
        for(int j = 0; j < i; j++)
            if(((String)recentNumbers.elementAt(j)).compareTo(phoneField.getString()) == 0)
                found = true;

        if(!found)
            recentNumbers.addElement(phoneField.getString());
        RecordStore recordstore = null;
        try
        {
            // Deletes and recreates the store so that, on success, it holds only the one record
            // loadRecentNumbers reads.
            RecordStore.deleteRecordStore("VoiceCardRMSPhone");
            recordstore = RecordStore.openRecordStore("VoiceCardRMSPhone", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            int k = recentNumbers.size();
            for(int l = 0; l < k; l++)
                dataoutputstream.writeUTF((String)recentNumbers.elementAt(l));

            recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            recordstore.closeRecordStore();
            return;
        }
        catch(Exception exception)
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
                return;
            }
            catch(RecordStoreNotOpenException recordstorenotopenexception)
            {
                return;
            }
            catch(RecordStoreException recordstoreexception)
            {
                return;
            }
        }
    }

    /**
     * sending blocks a second send until onSent or onNotSent clears it. An empty number
     * does nothing and leaves sending false.
     */
    private void sendMessage()
    {
        if(sending)
            return;
        if(!phoneField.getString().equals(""))
        {
            sending = true;
            // The number is saved before sending, so it is kept even when the send fails.
            saveRecentNumbers();
            String s = messageField.getString();
            // The checkbox state also goes to the sender as a flag, alongside the already
            // transliterated text.
            if(translitGroup.isSelected(0))
                s = StringUtil.transliterate(s).toString();
            smsSender.send(phoneField.getString(), s, translitGroup.isSelected(0));
        }
    }

    /**
     * Callers check that the number is non-empty first, since substring(0, 1) throws on an empty
     * string. For example, 8123 becomes 7123 and +7123 becomes 7123. Results go into
     * Session.instance rather than being sent from here.
     */
    private void sendWithTiming()
    {
        saveRecentNumbers();
        // A leading "+" is dropped and a leading "8" becomes "7"
        if(phoneField.getString().substring(0, 1).compareTo("+") == 0)
            Session.instance.phoneNumber = phoneField.getString().substring(1, phoneField.getString().length());
        else
        if(phoneField.getString().substring(0, 1).compareTo("8") == 0)
            Session.instance.phoneNumber = (new StringBuffer()).append("7").append(phoneField.getString().substring(1, phoneField.getString().length())).toString();
        else
            Session.instance.phoneNumber = phoneField.getString();
        // Index 0 means send now, signalled by an empty scheduleText and scheduleTime.
        if(sendTimeGroup.getSelectedIndex() == 0)
        {
            Session.instance.scheduleText = "";
            Session.instance.scheduleTime = "";
        } else
        {
            // sendDateField exists here only because run added it when index 1 was chosen.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sendDateField.getDate());
            // MONTH is zero-based, hence the + 1.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String monthText;
            // Pads month, day, hour and minute to two digits; an hour or minute of 0 goes straight
            // to 00, which padding would also give.
            if(month > 9)
                monthText = Integer.toString(month);
            else
                monthText = (new StringBuffer()).append("0").append(Integer.toString(month)).toString();
            String dayText;
            if(day > 9)
                dayText = Integer.toString(day);
            else
                dayText = (new StringBuffer()).append("0").append(Integer.toString(day)).toString();
            String hourText;
            if(hour > 9)
                hourText = Integer.toString(hour);
            else
            if(hour > 0)
                hourText = (new StringBuffer()).append("0").append(Integer.toString(hour)).toString();
            else
                hourText = "00";
            String minuteText;
            if(minute > 9)
                minuteText = Integer.toString(minute);
            else
            if(minute > 0)
                minuteText = (new StringBuffer()).append("0").append(Integer.toString(minute)).toString();
            else
                minuteText = "00";
            // Packs the time as a plus sign followed by year, month, day, hour and minute. Day 5,
            // month 1, hour 9 and minute 5 of year Y give +Y01050905.
            Session.instance.scheduleTime = (new StringBuffer()).append("+").append(year).append(monthText).append(dayText).append(hourText).append(minuteText).toString();
            // Builds the readable form dd/mm/yy, then the localized Card4 text, then hh:mm;
            // substring(2) keeps the last two digits of a four-digit year.
            Session.instance.scheduleText = (new StringBuffer()).append(dayText).append("/").append(monthText).append("/").append(Integer.toString(year).substring(2)).append(StringUtil.localize("Card4")).append(hourText).append(":").append(minuteText).toString();
        }
        // Stops the polling thread before leaving the form for the canvas in state 20.
        finished = true;
        Session.instance.setState((byte)20);
        Platform.canvas.reset();
        Platform.showCanvas(SmsBox.instance);
    }

    /**
     * Handles commands from items: phoneField and the send buttons. Unlike the Displayable
     * handler, it does not check sending first.
     */
    public final void commandAction(Command command, Item item)
    {
        if(command == recentNumbersCommand)
        {
            // Stops this form's poller, then builds a mode 1 form that shares the same
            // recentNumbers Vector, and calls buildUi itself because the constructor skipped it.
            finished = true;
            SmsComposeForm smscomposeform = new SmsComposeForm(StringUtil.localize("Sending"), (byte)1);
            smscomposeform.recentNumbers = recentNumbers;
            smscomposeform.buildUi();
            smscomposeform.show(SmsBox.instance);
        } else
        if(command == sendCommand)
        {
            if(mode == 0)
            {
                if(phoneField.getString().equals(""))
                    return;
                sendWithTiming();
            } else
            {
                sendMessage();
            }
        } else
        if(command == addPostcardCommand)
        {
            Platform.canvas.reset();
            Session.instance.addPostcard(this);
        }
    }

    /**
     * Handles form and list commands; while a send is in flight every command, back included, is
     * ignored.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(sending)
            return;
        if(command == sendCommand)
        {
            switch(mode)
            {
            default:
                break;

            case 0:
                if(phoneField.getString().equals(""))
                    return;
                sendWithTiming();
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                sendMessage();
                break;

            // Copies the highlighted number into the compose form on Session and shows that form
            // again; an empty list just returns to it.
            case 1:
                if(numberList.size() != 0)
                    Session.instance.composeForm.setPhoneNumber(numberList.getString(numberList.getSelectedIndex()));
                Session.instance.composeForm.show(SmsBox.instance);
                break;
            }
        } else
        if(command == backCommand)
        {
            // Every back path stops the poller first.
            finished = true;
            switch(mode)
            {
            default:
                break;

            // Returns to state 18 when that was the previous state, otherwise to 17.
            case 0:
                if(Session.instance.previousState == 18)
                    Session.instance.setState((byte)18);
                else
                    Session.instance.setState((byte)17);
                Platform.canvas.reset();
                Platform.showCanvas(SmsBox.instance);
                break;

            case 1:
                Session.instance.composeForm.show(SmsBox.instance);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
                if(!SmsBox.activated)
                    switch(mode)
                    {
                    case 0:
                    case 1:
                    default:
                        break;

                    case 2:
                    case 3:
                        Session.instance.handleAction("buy");
                        break;
                    }
                // Only mode 2 changes state on back; modes 3 to 5 keep the current state and just
                // redraw the canvas.
                if(mode == 2)
                {
                    Session.instance.setState((byte)2);
                }
                Platform.canvas.reset();
                Platform.showCanvas(SmsBox.instance);
                break;

            case 6:
                // Returns to state 25 when that was the previous state, otherwise to 23.
                if(Session.instance.previousState == 25)
                    Session.instance.setState((byte)25);
                else
                    Session.instance.setState((byte)23);
                Platform.canvas.reset();
                Platform.showCanvas(SmsBox.instance);
                break;
            }
        } else
        if(command == addPostcardCommand)
        {
            Platform.canvas.reset();
            Session.instance.addPostcard(this);
        } else
        if(mode == 1 && command == List.SELECT_COMMAND)
        {
            Session.instance.composeForm.setPhoneNumber(numberList.getString(numberList.getSelectedIndex()));
            Session.instance.composeForm.show(SmsBox.instance);
        }
    }

    /**
     * Blocks its calling thread, spinning with yield, from the moment state 11 is shown until
     * Session clears waiting; only then does the current sender proceed. It must not run on the
     * thread that would clear waiting, or it never returns.
     */
    public final void beforeSend()
    {
        finished = true;
        Session.instance.setState((byte)11);
        Session.instance.waiting = true;
        Platform.canvas.reset();
        Platform.showCanvas(SmsBox.instance);
        // Busy-waits until the session clears the flag
        do
        {
            if(!Session.instance.waiting)
                break;
            Thread.yield();
        } while(true);
        Session.currentSender.proceed();
    }

    /**
     * Clears sending so new sends are accepted, records failure in lastSendOk, moves to state 8,
     * routes canvas input to Session and drops the sender.
     */
    public final void onNotSent()
    {
        sending = false;
        Session.instance.lastSendOk = false;
        Session.instance.setState((byte)8);
        Platform.canvas.handler = Session.instance;
        Session.currentSender = null;
    }

    /**
     * Same as onNotSent, except that lastSendOk becomes true.
     */
    public final void onSent()
    {
        sending = false;
        Session.instance.lastSendOk = true;
        Session.instance.setState((byte)8);
        Platform.canvas.handler = Session.instance;
        Session.currentSender = null;
    }

    /**
     * Body of the thread started by show; it does nothing unless mode is 0 and stopped is clear.
     */
    public final void run()
    {
        if(stopped)
            return;
        if(mode == 0)
        {
            // Polls the send-time choice and shows or hides the date field
            while(!finished) 
                if(lastTimeIndex != sendTimeGroup.getSelectedIndex())
                {
                    lastTimeIndex = sendTimeGroup.getSelectedIndex();
                    if(lastTimeIndex == 0)
                    {
                        // Items are now phone, choice, date and button, so size() - 2 removes the
                        // date field and leaves the button last.
                        delete(size() - 2);
                    } else
                    {
                        // Items are phone, choice and button. The button is removed, then a date
                        // field set to now and a new button are appended, so the button stays
                        // last.
                        delete(size() - 1);
                        sendDateField = new DateField("", DateField.DATE_TIME, TimeZone.getDefault());
                        sendDateField.setDate(Calendar.getInstance().getTime());
                        append(sendDateField);
                        StringItem stringitem = new StringItem(null, "\u0414\u0430\u043B\u0435\u0435", Item.BUTTON);
                        stringitem.setLayout(Item.LAYOUT_CENTER);
                        // sendCommand is added here as a plain item command, not as the default
                        // command as on sendNowItem.
                        stringitem.addCommand(sendCommand);
                        append(stringitem);
                        stringitem.setItemCommandListener(this);
                    }
                }
        }
    }
}
