/*
 * Provides a health check at GET /testapi/health, with no license parameter, whose JSON body is
 * the literal true, so callers can confirm the web server responds.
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
public class TestApiController {

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
    public String healthCheck() throws IOException {
        return "true";
    }
}
