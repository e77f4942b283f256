/*
 * Checks user-choice prompts at two levels. Through the real chat control, requests made from
 * background threads appear as cards in the embedded browser. They are resolved by clicking an
 * option, by cancelling the chat, or by disposing the shell. Directly on UserChoiceGate, waiting
 * threads are released by an answer or a bulk cancel. Cancelled and disposed requests resolve to
 * null.
 */
package com.renritor.ui.ai.chat;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.junit.jupiter.api.Test;

import static com.renritor.ui.ai.UITestUtils.waitFor;
import static org.junit.jupiter.api.Assertions.*;

class UserChoiceTest {

    /** The user choice through the chat the host builds: a card, an answer, a cancel, a dispose. */
    @Test
    void choiceCardsInTheChat() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        AIChatControl chat = new AIChatControl(shell);
        shell.setSize(600, 500);
        shell.open();
        WebViewMessageListPro list = assertInstanceOf(WebViewMessageListPro.class, chat.getMessageList());
        Browser browser = (Browser) list.getChildren()[0];
        // The page script loads asynchronously, so asking before the card function exists could
        // not render anything.
        waitFor(() -> "function".equals(browser.evaluate("return typeof dbeaverAddUserChoice")));

        CompletableFuture<String> answered = ask(list);
        waitFor(() -> cards(browser) == 1);
        assertEquals("Which table?", browser.evaluate("return document.querySelector('.user-choice-question').textContent"));
        // Clicks the second option, "orders", and then the card's submit button.
        browser.execute("document.querySelectorAll('.user-choice input')[1].click(); document.querySelector('.user-choice button').click();");
        waitFor(answered::isDone);
        assertEquals("orders", answered.join());
        assertEquals(0, cards(browser));

        CompletableFuture<String> first = ask(list);
        CompletableFuture<String> second = ask(list);
        waitFor(() -> cards(browser) == 2);
        // A single cancel on the chat releases both pending requests and removes both cards.
        chat.cancel();
        waitFor(() -> first.isDone() && second.isDone() && cards(browser) == 0);
        assertNull(first.join());
        assertNull(second.join());

        CompletableFuture<String> pending = ask(list);
        waitFor(() -> cards(browser) == 1);
        shell.dispose();
        waitFor(pending::isDone);
        assertNull(pending.join());
    }

    @Test
    void firstAnswerWins() throws Exception {
        UserChoiceGate gate = new UserChoiceGate();
        CompletableFuture<String> result = await(gate, "p");
        // Once the first answer has released the waiter, a second answer for the same prompt id
        // does not change the result.
        gate.answer("p", "first");
        gate.answer("p", "second");
        assertEquals("first", result.get());
    }

    @Test
    void cancelReleasesAll() throws Exception {
        UserChoiceGate gate = new UserChoiceGate();
        CompletableFuture<String> one = await(gate, "one");
        CompletableFuture<String> two = await(gate, "two");
        assertEquals(Set.of("one", "two"), gate.cancelAll());
        assertNull(one.get());
        assertNull(two.get());
    }

    /**
     * requestUserChoice blocks until it is resolved, so it runs off the UI thread while waitFor
     * keeps dispatching UI events on this one.
     */
    private static CompletableFuture<String> ask(WebViewMessageListPro list) {
        return CompletableFuture.supplyAsync(() ->
            list.requestUserChoice("Which table?", List.of("customers", "orders"), false, null, false));
    }

    /** Waits until the gate has registered the prompt (the waiting thread parks in take). */
    private static CompletableFuture<String> await(UserChoiceGate gate, String promptId) throws InterruptedException {
        CompletableFuture<String> result = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                result.complete(gate.await(promptId));
            } catch (InterruptedException e) {
                result.completeExceptionally(e);
            }
        });
        thread.start();
        // Polls until the thread is parked, so that answer or cancelAll is not called before the
        // gate has registered the prompt id.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return result;
    }

    private static int cards(Browser browser) {
        // evaluate hands back JavaScript numbers as a Number, so the count is converted to an int
        // here.
        return ((Number) browser.evaluate("return document.querySelectorAll('.user-choice').length")).intValue();
    }
}
