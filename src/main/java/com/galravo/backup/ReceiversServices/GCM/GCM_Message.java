/*
 * Represents a push payload as a JSON array of commands, held in a Vector so receivers iterate the
 * commands in array order.
 */
package com.galravo.backup.ReceiversServices.GCM;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Vector;

public class GCM_Message extends Vector<GCM_Command> {
    public static GsonBuilder getGsonBuilder() {
         // A new builder is returned on each call, with the deserializer that types each element's
         // attributes.
         return new GsonBuilder().registerTypeAdapter(GCM_Command.class, new GCM_Command.CustomDeserializer());
    }

    public static void main(String[] args) {
        String stub = "[{\"cmd\":2,\"at\":{\"prof\":\"9FF0000F00000000\"}},{\"cmd\":1,\"at\":{\"form\":1}}]";

        Gson gson = getGsonBuilder().create();
        GCM_Message gcm_msg = gson.fromJson(stub, GCM_Message.class);
    }
}
