/*
 * Answers GET /testapi/health with the JSON text true, without any session or permission check,
 * and allows calls from other origins through @CrossOrigin.
 */
package nl.allemex.pt.controllers;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/testapi")
public class HealthController {

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
    public String healthCheck() throws IOException {
        return "true";
    }

}
