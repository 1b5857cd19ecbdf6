/*
 * Maps message content-type strings to MessageHandler instances and keeps ordered lists of
 * factories for message fragments and send-panel plugin fragments, all built once in the static
 * initializer. getMessageType turns a ChatMessage's numeric body type into one of those
 * content-type strings. MessageListFragment passes that string, with the side from getDirection,
 * to its row renderer. renderMessage looks up a MessageContent's contentType in the renderers map
 * and hands the content to the handler it finds, falling back to defaultRenderer when the type is
 * null or not registered.
 */
package com.dalsalix.messenger.message;

import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.message.frag.EmoticonMessageFragment;
import com.dalsalix.messenger.message.frag.EventGroupChatMessageFragment;
import com.dalsalix.messenger.message.frag.FileMessageFragment;
import com.dalsalix.messenger.message.frag.GroupShareMesssageFragment;
import com.dalsalix.messenger.message.frag.HyperlinkFragment;
import com.dalsalix.messenger.message.frag.ImageTextMesssageFragment;
import com.dalsalix.messenger.message.frag.LocationMessageFragment;
import com.dalsalix.messenger.message.frag.MarkupMessageFragment;
import com.dalsalix.messenger.message.frag.MessageFragment;
import com.dalsalix.messenger.message.frag.NotificationMessageFragment;
import com.dalsalix.messenger.message.frag.PaymentNoticeFragment;
import com.dalsalix.messenger.message.frag.PersonalCardMessageFragment;
import com.dalsalix.messenger.message.frag.PictureMessageFragment;
import com.dalsalix.messenger.message.frag.PlainTextMessageFragment;
import com.dalsalix.messenger.message.frag.UnknownMessageFragment;
import com.dalsalix.messenger.message.frag.VideoMessageFragment;
import com.dalsalix.messenger.message.frag.VoiceMessageFragment;
import com.dalsalix.messenger.message.sendpanel.plugins.CameraPluginInteractFragment;
import com.dalsalix.messenger.message.sendpanel.plugins.LocationPluginInteractFragment;
import com.dalsalix.messenger.message.sendpanel.plugins.PersonalCardPluginInteractFragment;
import com.dalsalix.messenger.message.sendpanel.plugins.PhotoPluginInteractFragment;
import com.dalsalix.messenger.message.sendpanel.plugins.RecordVideoPluginInteractFragment;
import com.dalsalix.messenger.ui.BaseFrag;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AudioMessageSender;
import unnamed.CardMessageHandler;
import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.CompatMessageHandler;
import unnamed.ContactCardSender;
import unnamed.EmojiMessageHandler;
import unnamed.FragmentProvider;
import unnamed.GifMessageHandler;
import unnamed.ImageMessageSender;
import unnamed.LinkMessageSender;
import unnamed.LocationMessageSender;
import unnamed.MessageHandler;
import unnamed.RedPacketMessageHandler;
import unnamed.StickerMessageHandler;
import unnamed.SystemMessageHandler;
import unnamed.TextMessageSender;
import unnamed.UnknownBodyHandler;
import unnamed.VideoMessageSender;

public class MessageFragmentRegistry {

    /**
     * One factory per message fragment kind, kept in the order they are added in the static block.
     */
    public static final ArrayList<FragmentFactory> fragmentFactories;
    /**
     * Returned by findRenderer when the content type is null or is not a key in renderers.
     */
    private static MessageHandler defaultRenderer = null;
    /**
     * Keys are content-type strings; getMessageType can produce every key except text/plain, which
     * is instead the default contentType of MessageContent.
     */
    public static final HashMap<String, MessageHandler> renderers = new HashMap<String, MessageHandler>();
    /**
     * Suppliers of the send-panel plugin screens, each returning a new BaseFrag.
     */
    public static final ArrayList<FragmentProvider> pluginFactories;


    static {
        // Runs once, when the class is first used; AppGlobals.appContext is read here for every
        // handler, so each handler keeps whatever context value was set at that moment.
        renderers.put("unknown", new UnknownBodyHandler(AppGlobals.appContext));
        renderers.put("text/plain", new TextMessageSender(AppGlobals.appContext));
        renderers.put("text/markup", new CompatMessageHandler(AppGlobals.appContext));

        renderers.put("image/url", new ImageMessageSender(AppGlobals.appContext));
        renderers.put("file/url", new StickerMessageHandler(AppGlobals.appContext));
        renderers.put("audio/amr", new AudioMessageSender(AppGlobals.appContext));
        renderers.put("card/personal", new LocationMessageSender(AppGlobals.appContext));
        renderers.put("event/groupchat", new CardMessageHandler(AppGlobals.appContext));
        renderers.put("text/notice", new SystemMessageHandler(AppGlobals.appContext));
        renderers.put("image/text", new GifMessageHandler(AppGlobals.appContext));
        renderers.put("text/hyperlink", new EmojiMessageHandler(AppGlobals.appContext));
        renderers.put("text/payment", new LinkMessageSender(AppGlobals.appContext));
        renderers.put("event/groupShare", new RedPacketMessageHandler(AppGlobals.appContext));
        renderers.put("text/location", new ContactCardSender(AppGlobals.appContext));
        // text/emoticon gets its own TextMessageSender instance, separate from the one under
        // text/plain.
        renderers.put("text/emoticon", new TextMessageSender(AppGlobals.appContext));
        renderers.put("video/mp4", new VideoMessageSender(AppGlobals.appContext));

        fragmentFactories = new ArrayList<FragmentFactory>();
        // Each anonymous factory builds a new fragment on every createFragment call, so none of
        // them hands out the same instance twice.
        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new UnknownMessageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new PlainTextMessageFragment();
            }
        });


        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new MarkupMessageFragment();
            }
        });


        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new PictureMessageFragment();
            }
        });


        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new FileMessageFragment();
            }
        });


        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new VoiceMessageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new PersonalCardMessageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new EventGroupChatMessageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new NotificationMessageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new ImageTextMesssageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new PaymentNoticeFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new HyperlinkFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new GroupShareMesssageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new LocationMessageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new EmoticonMessageFragment();
            }
        });

        fragmentFactories.add(new FragmentFactory() {
            @Override
            public MessageFragment createFragment() {
                return new VideoMessageFragment();
            }
        });

        // Five plugin providers follow, kept in insertion order.
        pluginFactories = new ArrayList<FragmentProvider>();

        // Like the fragment factories, each provider creates a new plugin fragment on every call.
        pluginFactories.add(new FragmentProvider() {
            @Override
            public BaseFrag getFragment() {
                return new PhotoPluginInteractFragment();
            }
        });

        pluginFactories.add(new FragmentProvider() {
            @Override
            public BaseFrag getFragment() {
                return new CameraPluginInteractFragment();
            }
        });

        pluginFactories.add(new FragmentProvider() {
            @Override
            public BaseFrag getFragment() {
                return new RecordVideoPluginInteractFragment();
            }
        });

        pluginFactories.add(new FragmentProvider() {
            @Override
            public BaseFrag getFragment() {
                return new LocationPluginInteractFragment();
            }
        });

        pluginFactories.add(new FragmentProvider() {
            @Override
            public BaseFrag getFragment() {
                return new PersonalCardPluginInteractFragment();
            }
        });
    }

    // 2: 自己发出的消息（右侧），1: 对方的消息（左侧）
    public static int getDirection(ChatMessage message) {
        // Compares the packet's source id with the current user's jid: equal means this user sent
        // it (2); anything else, including a null source id, gives 1.
        String sourceId = message.packetBuilder.getSrcid();
        String ownId = ClientSession.rootNode.currentUser.userBuilder.getJid();
        if (ownId.equals(sourceId)) {
            return 2;
        }

        return 1;
    }

    public static String getMessageType(ChatMessage message) {
        // Translates the numeric body type into the key used by renderers and by the list's row
        // renderer. Any number not listed, for example 6 or 11, ends as unknown. Example: 423
        // returns event/groupShare while 424 returns event/groupchat.
        switch (message.packetBuilder.getBodytype()) {
            case 0:
                // Body type 0 maps to text/markup, not text/plain.
                return "text/markup";
            case 1:
                return "audio/amr";
            case 2:
                return "image/url";
            case 3:
                return "image/text";
            case 4:
                return "file/url";
            case 5:
                return "card/personal";
            case 7:
                return "video/mp4";
            case 8:
                return "text/location";
            case 14:
                return "text/notice";
            case 15:
                return "text/payment";
            case 16:
                return "text/hyperlink";
            case 17:
                return "text/emoticon";
            // All of these codes share the event/groupchat key.
            case 401:
            case 403:
            case 404:
            case 405:
            case 407:
            case 408:
            case 409:
            case 410:
            case 412:
            case 413:
            case 414:
            case 415:
            case 417:
            case 419:
            case 421:
            case 422:
            case 424:
                return "event/groupchat";
            case 423:
                return "event/groupShare";
            default:
                break;

        }

        // Reached through the default branch for every unlisted body type.
        return "unknown";
    }

    public static boolean isGroupChat(ChatMessage message) {
        int index = message.packetBuilder.getDstid().indexOf("muc");
        if (index > 0) {
            return true;
        }

        return false;
    }

    public static void renderMessage(MessageContent content) {
        // Example: a fresh MessageContent keeps contentType text/plain and goes to the
        // TextMessageSender registered under that key.
        MessageHandler messageRenderer = findRenderer(content.contentType);
        messageRenderer.handle(content);
    }

    private static MessageHandler findRenderer(String contentType) {
        // A null type skips the map lookup and goes straight to the fallback.
        if (contentType == null) {
            return defaultRenderer;
        }

        MessageHandler ret = renderers.get(contentType);
        // Types missing from the map, such as a misspelled key, also use the fallback.
        if (ret == null) {
            ret = defaultRenderer;
        }
        return ret;
    }

}
