/*
 * Controller bound to the main-dep-ca prefix, inheriting BaseController helpers, with no handlers.
 */
package ru.galtatra.etp.hsmgui.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Deprecated
@Controller
@RequestMapping(value = "main-dep-ca")
public class DepCaController extends BaseController {
}
