/*
 * Reads and writes named string settings, with integer accessors for the CA level and for the
 * number of officers required.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.repository.core.SettingRepository;

@Service
public class SettingService {
    private final SettingRepository settingRepository;

    public SettingService(SettingRepository settingRepository) {
        this.settingRepository = settingRepository;
    }

    /**
     * Value of the setting, null when there is no such setting
     */
    public String getSettingValue(String name) {
        return settingRepository.findById(name).map(Setting::getValue).orElse(null);
    }

    public Integer getCaLevel() {
        return getIntegerValue("CA_LEVEL");
    }

    public Integer getOfficersRequired() {
        return getIntegerValue("OFFICERS_REQUIRED");
    }

    public List<Setting> getSettingsExcludeByName(String name) {
        return settingRepository.findByNameNot(name);
    }

    public void saveSettings(List<Setting> settings) {
        // The setting name is the id, so saving a setting under an existing name overwrites it;
        // LogService.replaceKey relies on this.
        settingRepository.saveAll(settings);
    }

    private Integer getIntegerValue(String name) {
        String value = getSettingValue(name);
        // A missing setting gives null; a value that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }
}
