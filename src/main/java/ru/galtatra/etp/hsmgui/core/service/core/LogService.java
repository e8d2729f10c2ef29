/*
 * Writes audit records whose message text is encrypted with AES-GCM under a key kept in the
 * settings table. The key is read again for every message, so a key stored by replaceKey is used
 * from the next logAction on.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.entities.core.AuditRecord;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.AuditRecordRepository;

/**
 * Audit log. Messages are encrypted with AES-GCM under the log cipher key (setting LOG_CIPHER_KEY,
 * base64) and stored as base64 of the 12-byte IV followed by the ciphertext.
 */
@Service
public class LogService {
    private static final String KEY_SETTING = "LOG_CIPHER_KEY";
    /**
     * 12 bytes is the usual GCM nonce size; the IV is stored in front of the ciphertext so a
     * reader can split it off.
     */
    private static final int IV_LENGTH = 12;

    private final AuditRecordRepository auditRecordRepository;
    private final SettingService settingService;
    private final SecureRandom random = new SecureRandom();

    public LogService(AuditRecordRepository auditRecordRepository, SettingService settingService) {
        this.auditRecordRepository = auditRecordRepository;
        this.settingService = settingService;
    }

    public void logAction(LogAction action, String user, Boolean success, String message, Date date, List<String> officers) {
        // Officer logins are joined with commas; a null list stays null rather than becoming an
        // empty string.
        auditRecordRepository.save(new AuditRecord(action.name(), user, success, encrypt(message), date,
                officers == null ? null : String.join(",", officers)));
    }

    /**
     * Makes a new random log cipher key, keeps it as the current one and returns it (base64)
     */
    public String replaceKey(String user) {
        // 16 random bytes give an AES-128 key; records already written stay encrypted under the
        // key that was current when they were written.
        byte[] key = new byte[16];
        random.nextBytes(key);
        String text = Base64.getEncoder().encodeToString(key);
        settingService.saveSettings(Collections.singletonList(new Setting(KEY_SETTING, text)));
        return text;
    }

    private String encrypt(String message) {
        try {
            byte[] key = Base64.getDecoder().decode(settingService.getSettingValue(KEY_SETTING));
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for every message, because GCM must not reuse an IV under the same key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte tag, so a 10-byte message gives 12 + 10 + 16 = 38 bytes,
            // which is 52 base64 characters.
            byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            // Crypto failures become unchecked, so logAction and its callers declare no checked
            // exception.
            throw new IllegalStateException("Log message encryption failed", e);
        }
    }
}
