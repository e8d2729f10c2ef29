/*
 * Controller bound to the main-root-ca prefix, inheriting BaseController helpers, with no
 * handlers.
 */
package ru.galtatra.etp.hsmgui.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Deprecated
@Controller
@RequestMapping(value = "main-root-ca")
public class CaController extends BaseController {
}
