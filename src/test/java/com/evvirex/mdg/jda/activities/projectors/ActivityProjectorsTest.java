package com.evvirex.mdg.jda.activities.projectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.builder.ModelDictionaryKey;
import com.evvirex.mdg.jda.factories.AdlToGroovyTransformer;

import java.util.HashMap;

import org.junit.Test;

public class ActivityProjectorsTest {

    private static MobileActivityBuilder builder() {
        return new MobileActivityBuilder("login", 1, 1, MonitorType.MobileUserActivity, new HashMap<String, ModelDictionaryKey>());
    }

    private static MobileActivityBuilder.ActivityModel loginModel() throws Exception {
        MobileActivityBuilder b = builder();
        b.timeout(60).packageName("com.example.app");
        b.startState("initial").state("middle", true).matchState("match");
        b.event("t-start", "initial", "middle", b.literal(b.sdk(b.allOf(b.exact("APP_EVENT_NAME", "Login"), b.exact("SDK_EVENT_PHASE", "Start")))));
        b.event("t-end", "middle", "match", b.literal(b.sdk(b.allOf(b.exact("APP_EVENT_NAME", "Login"), b.exact("SDK_EVENT_PHASE", "End")))));
        b.out(AttributeTypes.Contextual.ContentType, "Screen", "SCREEN");
        b.outActivityResponse();
        return b.getModel();
    }

    @Test
    public void xmlOfAModelBuildsTheSameActivityAgain() throws Exception {
        String xml = new XmlActivityProjector(loginModel()).getXml();
        assertTrue(xml, xml.contains("<mobile:Match key=\"APP_EVENT_NAME\" value=\"Login\" matchType=\"exact\" caseSensitive=\"true\"/>"));

        MobileActivityBuilder again = builder();
        again.applyGroovy(new AdlToGroovyTransformer(xml).getGroovy());
        assertEquals(xml, new XmlActivityProjector(again.getModel()).getXml());
    }

    /** The Groovy text, read back as DaProbe reads an activity file, builds the same activity. */
    @Test
    public void groovyOfAModelBuildsTheSameActivityAgain() throws Exception {
        MobileActivityBuilder b = builder();
        b.timeout(60).packageName("com.example.app");
        b.startState("initial").state("waiting", true).defineTimer("t", 2).matchState("done").matchState("late").setAvailable(false).noMatchState("cancelled");
        b.event("t-start", "initial", "waiting", b.literal(b.sdk(b.allOf(b.exact("SDK_EVENT_PHASE", "Start"), b.regex("SESSION", ".+").define("session")))));
        b.event("t-end", "waiting", "done", b.literal(b.sdk(b.allOf(b.dictionaryMatch("SESSION", "session"), b.regex("LOAD_S", ".+").define("resp")))));
        b.event("t-cancel", "waiting", "cancelled", b.literal(b.sdk(b.exact("SDK_EVENT_PHASE", "Cancel"))));
        b.timer("t-late", "waiting", "late", "t");
        b.outActivityResponse("resp").outAvailability("avail");
        MobileActivityBuilder.ActivityModel model = b.getModel();

        MobileActivityBuilder again = builder();
        again.applyGroovy(new AdlToGroovyTransformer(new GroovyActivityProjector(model).getGroovy()).getGroovy());
        assertEquals(new XmlActivityProjector(model).getXml(), new XmlActivityProjector(again.getModel()).getXml());
    }
}
