// Stand-in for the GeneratedDatabaseHolder that DBFlow 2.x's annotation processor writes: the app's tables,
// query models and containers, each with its generated adapter.
package com.raizlabs.android.dbflow.config;

import com.draronia.android.database.models.Call;
import com.draronia.android.database.models.Call$Adapter;
import com.draronia.android.database.models.Call$Container;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.Chat$Adapter;
import com.draronia.android.database.models.Chat$Container;
import com.draronia.android.database.models.ChatMember;
import com.draronia.android.database.models.ChatMember$Adapter;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Me$Adapter;
import com.draronia.android.database.models.Me$Container;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.models.Message$Adapter;
import com.draronia.android.database.models.Message$Container;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Numbers$Adapter;
import com.draronia.android.database.models.Rate;
import com.draronia.android.database.models.Rate$Adapter;
import com.draronia.android.database.models.Rate$Container;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.models.Users$Adapter;
import com.draronia.android.database.models.Users$Container;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.database.models.ZiptBundle$Adapter;
import com.draronia.android.database.models.ZiptBundle$Container;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.ChatMemberUser$QueryModelAdapter;
import com.draronia.android.models.UserCall;
import com.draronia.android.models.UserCall$QueryModelAdapter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.QueryModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class GeneratedDatabaseHolder {

    static final Map<Class<?>, ModelAdapter<?>> MODEL_ADAPTERS = new LinkedHashMap<>();
    static final Map<Class<?>, QueryModelAdapter<?>> QUERY_MODEL_ADAPTERS = new HashMap<>();
    static final Map<Class<?>, ModelContainerAdapter<?>> CONTAINER_ADAPTERS = new HashMap<>();

    static {
        MODEL_ADAPTERS.put(Call.class, new Call$Adapter());
        MODEL_ADAPTERS.put(Chat.class, new Chat$Adapter());
        MODEL_ADAPTERS.put(ChatMember.class, new ChatMember$Adapter());
        MODEL_ADAPTERS.put(Me.class, new Me$Adapter());
        MODEL_ADAPTERS.put(Message.class, new Message$Adapter());
        MODEL_ADAPTERS.put(Numbers.class, new Numbers$Adapter());
        MODEL_ADAPTERS.put(Rate.class, new Rate$Adapter());
        MODEL_ADAPTERS.put(Users.class, new Users$Adapter());
        MODEL_ADAPTERS.put(ZiptBundle.class, new ZiptBundle$Adapter());

        QUERY_MODEL_ADAPTERS.put(ChatMemberUser.class, new ChatMemberUser$QueryModelAdapter());
        QUERY_MODEL_ADAPTERS.put(UserCall.class, new UserCall$QueryModelAdapter());

        CONTAINER_ADAPTERS.put(Call.class, new Call$Container());
        CONTAINER_ADAPTERS.put(Chat.class, new Chat$Container());
        CONTAINER_ADAPTERS.put(Me.class, new Me$Container());
        CONTAINER_ADAPTERS.put(Message.class, new Message$Container());
        CONTAINER_ADAPTERS.put(Rate.class, new Rate$Container());
        CONTAINER_ADAPTERS.put(Users.class, new Users$Container());
        CONTAINER_ADAPTERS.put(ZiptBundle.class, new ZiptBundle$Container());
    }

    private GeneratedDatabaseHolder() {
    }
}
