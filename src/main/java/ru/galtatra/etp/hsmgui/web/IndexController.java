/*
 * Serves the root page by picking a view named after the CA level read from SettingService.
 */
package ru.galtatra.etp.hsmgui.web;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

@Controller
public class IndexController extends BaseController {

	private SettingService settingService;

    @Autowired
	public IndexController(SettingService settingService) {
		this.settingService = settingService;
	}

	@RequestMapping("/")
	public String index() throws Exception {
		Integer caLevel = settingService.getCaLevel();
		// An unset level fails the request instead of rendering a page.
		if (caLevel == null) throw new Exception("CA LEVEL not configured!");
		// For example, level 2 selects the view "index_2".
		return String.format("index_%d", caLevel);
	}

}
