/*
 * Handles GET requests under /logout by invalidating the current HTTP session when it carries a
 * sessionType attribute, then sends the browser back to the site root.
 */
package nl.allemex.pt.controllers;

import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.allemex.pt.utils.enums.SessionType;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/logout/**")
public class LogoutController {

    @RequestMapping(method = RequestMethod.GET)
    public String logout(HttpServletRequest req, HttpServletResponse res) throws NoSuchAlgorithmException {
        // With no argument, getSession creates a new session if the request has none, so the
        // result is never null here.
        HttpSession session = req.getSession();
        // Invalidation only happens when a session type was stored; sessions without one are left
        // as they are.
        if ((SessionType) session.getAttribute("sessionType") != null) {
            session.invalidate();
        }

        return "redirect:/";
    }
}
