/*
 * Models one push command: a numeric command id plus an attributes object whose concrete class
 * depends on that id. Gson alone cannot pick the class for the generic field, so
 * CustomDeserializer reads "cmd" first and parses the same element again with a TypeToken for
 * FormAttributes or SyncAttributes. getCommand later maps the stored id to a Command by ordinal,
 * and receivers cast getAttributes to the class that matches that command.
 */
package com.galravo.backup.ReceiversServices.GCM;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.ReceiversServices.IAttributes;

import java.lang.reflect.Type;
import java.util.logging.Level;

public class GCM_Command<T extends IAttributes> {
    public enum Command {
        UNDEF,          // 0
        OPEN_FORM,      // 1
        SYNC            // 2
    }

    @SerializedName("cmd") private int mCommand = 0;
    /**
     * Gets its concrete class only from the TypeToken chosen in CustomDeserializer.
     */
    @SerializedName("at") private T attributes;

    public GCM_Command() {}

    public Command getCommand() {
        Command command = null;
        try {
            // Out-of-range ids, for example 3, are logged and return null rather than UNDEF, so
            // callers must handle null.
            command = Command.values()[mCommand];
        } catch (Exception exception) {
            BackupLog.log(Level.SEVERE, "Unable to convert commandId to command, returning null");
        }

        return command;

    }

    public T getAttributes() { return attributes; }

    public static void main(String[] args) {
        String stub = "{\"cmd\":2,\"at\":{\"prof\":\"9FF0000F00000000\"}}";

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(GCM_Command.class, new CustomDeserializer())
                .create();

        GCM_Command gcm_command = gson.fromJson(stub, GCM_Command.class);
    }

    /**
     * Custom deserializer used to use polymorphism in json deserialization
     */
    static class CustomDeserializer implements JsonDeserializer<GCM_Command> {

        @Override
        public GCM_Command deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            GCM_Command command;

            try {
                // A missing "cmd" or an out-of-range id throws here and is wrapped by the catch
                // below.
                Command cmd = Command.values()[element.getAsJsonObject().get("cmd").getAsInt()];
                switch(cmd) {
                    case OPEN_FORM:
                        // A plain Gson without this adapter is used, so the nested parse does not
                        // enter this deserializer again.
                        command = new Gson().fromJson(element, new TypeToken<GCM_Command<FormAttributes>>(){}.getType());
                        break;
                    case SYNC:
                        command = new Gson().fromJson(element, new TypeToken<GCM_Command<SyncAttributes>>(){}.getType());
                        break;
                    default:
                        // UNDEF lands here; this exception is itself caught below and wrapped a
                        // second time.
                        throw new JsonParseException("Command type [" + cmd + "] is not not supported");
                }
            }catch(Exception exception) {
                throw new JsonParseException("Unable to deserialize class [" + GCM_Command.class + "] ", exception);
            }

            return command;
        }
    }
}
