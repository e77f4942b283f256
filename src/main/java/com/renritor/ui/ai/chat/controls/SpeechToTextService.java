/*
 * Records speech into a file, sends that file to an AI assistant for transcription and passes the
 * resulting text to a callback. The caller drives the order: start and stop the recorder, then
 * call transcribe, and call close when done. The recorder and transcribe share the same audio
 * file. Transcribe deletes that file afterward whether it succeeds or fails, so each transcription
 * needs a new recording.
 */
package com.renritor.ui.ai.chat.controls;

import com.renritor.model.ai.audio.AIAssistantAudio;
import com.renritor.model.ai.audio.AIAudioRecorder;
import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AIAudioUtils;
import com.renritor.model.ai.audio.AITranscriptResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;

public class SpeechToTextService {

    private static final Log log = Log.getLog(SpeechToTextService.class);
    private final AIAudioRecorder recorder;
    private final Path audioFile;
    private final Consumer<String> onTextReady;
    private final AIAssistantAudio aiAssistant;

    public SpeechToTextService(
        @NotNull Path audioFile,
        int maxDurationSeconds,
        @NotNull AIAssistantAudio aiAssistant,
        @Nullable Consumer<String> onTextReady
    ) {
        this.audioFile = audioFile;
        // The recorder writes to the file that transcribe later reads. Its completion handler does
        // nothing, so finishing a recording does not start a transcription by itself.
        this.recorder = new AIAudioRecorder(this.audioFile, maxDurationSeconds, this::onRecordingFinished);
        this.aiAssistant = aiAssistant;
        // A null callback becomes a no-op, so transcribe can always call accept without a null
        // check.
        this.onTextReady = onTextReady == null ? text -> {
        } : onTextReady;
    }


    @SneakyThrows
    public void transcribe() throws DBException {
        try (final InputStream content = Files.newInputStream(audioFile)) {
            // The MIME type and file name are sent with the stream so the assistant can tell the
            // audio format.
            String mime = AIAudioUtils.detectAudioMime(audioFile);
            final AIAudioStream stream = new AIAudioStream(mime, audioFile.getFileName().toString(), content);
            final AITranscriptResult transcriptResult = this.aiAssistant.createSpeechTranscription(stream);
            this.onTextReady.accept(transcriptResult.text());
        } catch (IOException e) {
            // Failures opening or reading the file are wrapped as DBException, and the finally
            // block still deletes the file.
            throw new DBException("Transcript IO error", e);
        } finally {
            // The recorded audio is only needed for a single transcription
            try {
                Files.delete(this.audioFile);
            } catch (IOException e) {
                // A failed delete is only logged, so it never replaces the transcription's own
                // result or exception.
                log.debug(e);
            }
        }
    }

    private void onRecordingFinished(@NotNull AIAudioRecorder recorder) {

    }

    public void start() {
        this.recorder.start();
    }

    public void stop() {
        this.recorder.stop();
    }

    public void close() {
        this.recorder.close();
    }
}
