/*
 * Serves a certificate tree to a tree widget as JSON, built from CertificateService lists of
 * certificates that have no parent certificate. The get and getRootTree handlers assemble the JSON
 * text by string concatenation, while getSubCerts and getCerts return entity lists that load one
 * level under a node on demand. Node ids are either certificate ids written as strings or the
 * fixed ids held in the fields at the bottom, and getCerts compares against one of these to pick
 * the root listing. Every certificate CN passes through jsonText before it is placed between
 * quotes.
 */
package ru.galtatra.etp.hsmgui.web;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateService;

@Controller
@RequestMapping(value = "main-tree-ca")
public class TreeController extends BaseController {
    private CertificateService certificateService;

    @Autowired
    public TreeController(CertificateService certificateService) {
        this.certificateService = certificateService;
    }

    @RequestMapping
    public String index() {
        return "main-tree-ca";
    }

    @RequestMapping(value = "get", produces = "application/json;charset=UTF-8")
    @ResponseBody public String indexRoot(HttpServletResponse response) throws IOException, ClassNotFoundException {
        // Builds the whole tree at once: one synthetic node whose children are the parentless
        // certificates, each expanded recursively by getNodeValuesHelper.
        List<Certificate> lstCert = certificateService.getWithoutParentCertCertificateList();

        String result = " [\n";
        result = result + " { \""+ "label" +"\" : \""+ "Корневые сертификаты" +"\", \"" + "id" + "\" : \"" + "rootCerts" + "\", \"" + "children" + "\" : [\n";
        result += getNodeValuesHelper(lstCert);
        result += " ]}\n";
        result += " ]";

        return result;
    }

    @RequestMapping(value = "getRootTree", produces = "application/json;charset=UTF-8")
    @ResponseBody public String getRootTree(HttpServletResponse response) throws IOException, ClassNotFoundException {
        // Only the skeleton and the first level are filled in here, so each certificate node is
        // sent with an empty children array and is expanded later through getCerts. The format
        // arguments must stay in the same order as the %s placeholders.
        return String.format(
        " [\n" +
        "            { \"label\" : \"%s\", \"id\" : \"%s\", \"children\" : [\n" +
        "                { \"label\" : \"%s\", \"id\" : \"%s\", \"children\" : [%s] },\n" +
        "                { \"label\" : \"%s\", \"id\" : \"%s\", \"children\" : [%s] }\n" +
        "            ]}\n" +
        "        ]",
                    rootTreeLabel, rootTreeId,
                    rootProdLabel, rootProdId, getProdSubTree(),
                    rootDistrLabel, rootDistrId, getDistrSubTree()
                );
    }
    @RequestMapping(value = "/getSubCerts/{certId}", produces = "application/json;charset=UTF-8")
    @ResponseBody public List<Certificate> getSubCerts(@PathVariable Long certId,
                                                       HttpServletRequest request,
                                                       HttpServletResponse response)
            throws IOException, ParseException
    {
        // Returns only the direct children of certId, not the deeper levels.
        return certificateService.getByParentCertificateList(certId);
    }

    @RequestMapping(value = "/getCerts/{certId}", produces = "application/json;charset=UTF-8")
    @ResponseBody public List<Certificate> getCerts(@PathVariable String certId,
                                                       HttpServletRequest request,
                                                       HttpServletResponse response)
            throws IOException, ParseException
    {
        // certId arrives as text because it may be a numeric certificate id or the fixed
        // rootTreeId.
        List<Certificate> result = null;
        int id;
        try {
            id = Integer.parseInt(certId);
        } catch (NumberFormatException ex) {
            // Any non-numeric id becomes the -1 sentinel. For example, "42" gives 42 and "root1"
            // gives -1.
            id = -1;
        }
        if (Objects.equals(certId, rootTreeId)) {
            result = certificateService.getWithoutParentCertCertificateList();
        } else if (id != -1) {
            result = certificateService.getByParentCertificateList(Long.valueOf(id));
        }

        // Stays null when the id matches neither case, for example "rootProd", or the literal
        // "-1", which collides with the sentinel.
        return result;
    }

    /**
     * Emits comma-separated node objects for one sibling level and recurses into each node's
     * children. The result carries no enclosing brackets, so the caller supplies them.
     */
    private String getNodeValuesHelper(List<Certificate> lstCert) {
        String result = "";

        int sz = lstCert.size();
        for (int i = 0; i < sz; i++) {
            Certificate cert = lstCert.get(i);
            result += "{ ";
            result += getNodeValueForCert(cert);

            // Issues one service query per certificate, so the number of queries grows with the
            // total number of nodes in the tree.
            List<Certificate> depLstCert = certificateService.getByParentCertificateList(cert.getId());
            if (depLstCert.size() > 0) {
                result += " [\n";
                result += getNodeValuesHelper(depLstCert);
                result += " ]";
            } else {
                result += " []";
            }

            result += " }";
            // Puts a comma only between siblings, which keeps the array free of a trailing comma.
            if (i != sz - 1) {
                result += ",";
            }
            result += "\n";
        }

        return result;
    }

    private String getNodeValueForCert(Certificate cert) {
        // Formats the numeric id inside quotes, so ids reach the client as JSON strings, matching
        // the String path variable of getCerts.
        return String.format("\"label\" : \"%s\", \"id\" : \"%d\", \"children\" : ", jsonText(cert.getCn()), cert.getId());
    }

    private String jsonText(String value) {
        // A null CN yields the text null, which callers wrap in quotes, so the label becomes the
        // string "null".
        if (value == null) {
            return "null";
        }
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes; the format strings supply those.
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    private String getProdSubTree() {
        String result = "";

        List<Certificate> lstRootCert = certificateService.getWithoutParentCertCertificateList();
        int sz = lstRootCert.size();
        for (int i = 0; i < sz; i++) {
            Certificate cert = lstRootCert.get(i);
            if (isCertPROD(cert)) {
                result += String.format("{ \"label\" : \"%s\", \"id\" : \"%d\", \"children\" : [] }", jsonText(cert.getCn()), cert.getId());
                result += ",\n";
            }
        }

        // Drops the separator after the last entry. For example, "{A},\n{B},\n" becomes
        // "\n{A},\n{B}\n". Because the last comma is always the appended one, commas inside labels
        // are unaffected.
        if (result.length() > 0) {
            int last = result.lastIndexOf(',');
            result = "\n" + result.substring(0, last) + "\n";
        }

        return result;
    }

    private String getDistrSubTree() {
        String result = "";

        List<Certificate> lstRootCert = certificateService.getWithoutParentCertCertificateList();
        int sz = lstRootCert.size();
        for (int i = 0; i < sz; i++) {
            Certificate cert = lstRootCert.get(i);
            if (isCertDISTR(cert)) {
                result += String.format("{ \"label\" : \"%s\", \"id\" : \"%d\", \"children\" : [] }", jsonText(cert.getCn()), cert.getId());
                result += ",\n";
            }
        }

        // Trims the trailing separator the same way getProdSubTree does.
        if (result.length() > 0) {
            int last = result.lastIndexOf(',');
            result = "\n" + result.substring(0, last) + "\n";
        }

        return result;
    }

    private boolean isCertPROD(Certificate cert) {
        // Matches the prefix case-insensitively. A null CN becomes empty and never matches, while
        // a CN such as "Production" does match.
        String cn = cert.getCn() == null ? "" : cert.getCn().toLowerCase();
        return cn.startsWith("prod");
    }

    private boolean isCertDISTR(Certificate cert) {
        String cn = cert.getCn() == null ? "" : cert.getCn().toLowerCase();
        return cn.startsWith("distr");
    }

    /**
     * rootTreeId is also the value getCerts treats as a request for the parentless certificates.
     */
    private String rootTreeId = "root1";
    private String rootProdId = "rootProd";
    private String rootDistrId = "rootDistr";

    private String rootTreeLabel = "УЦ РКЛ";
    private String rootProdLabel = "УЦ PROD";
    private String rootDistrLabel = "УЦ DISTR";
}
