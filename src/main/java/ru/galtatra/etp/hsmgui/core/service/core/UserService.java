/*
 * Manages user accounts and roles, and checks logins: passwords are stored only as the SHA-256 hex
 * of their UTF-8 bytes, and every check compares such a hash. checkUser also needs an active
 * account, while checkUserCredentials needs a role instead and ignores blocking. changePassword
 * goes through checkUser and then saveUser, so the length rule and a new password date apply to
 * every change.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;
import ru.galtatra.etp.hsmgui.core.repository.core.RoleRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.UserRepository;

@Service
public class UserService {
    private static final int MIN_PASSWORD_LENGTH = 8;
    public static final long PASSWORD_LIFETIME_DAYS = 30L;

    private final UserRepository userRepository;
    private final RoleRepository roleRepository;

    public UserService(UserRepository userRepository, RoleRepository roleRepository) {
        this.userRepository = userRepository;
        this.roleRepository = roleRepository;
    }

    public User getUser(String login) {
        return userRepository.findByLogin(login);
    }

    public User getUser(Long id) {
        return userRepository.findById(id).orElse(null);
    }

    public List<User> getUsers() {
        return userRepository.findAll();
    }

    public List<Role> getRoles() {
        return roleRepository.findAll();
    }

    /**
     * Saves the user. A plain password given is hashed and its date set; without one the stored
     * hash and date stay.
     */
    public void saveUser(User user) throws UnsupportedEncodingException, NoSuchAlgorithmException, PasswordVerificationException {
        String password = user.getPassword();
        if (password == null || password.isEmpty()) {
            // With no new password, an existing user gets the stored hash and date copied over, so
            // the save keeps them.
            User stored = user.getId() == null ? null : getUser(user.getId());
            if (stored != null) {
                user.setPswdHash(stored.getPswdHash());
                user.setPswdDate(stored.getPswdDate());
            }
        } else {
            // Length counts chars: a 7-character password is rejected before anything is saved.
            if (password.length() < MIN_PASSWORD_LENGTH)
                throw new PasswordVerificationException(
                        String.format("Пароль должен содержать не менее %d символов", MIN_PASSWORD_LENGTH));
            user.setPswdHash(hash(password));
            // The new date restarts the 30-day lifetime that checkPasswordExpired measures.
            user.setPswdDate(new Date());
        }
        userRepository.save(user);
    }

    public void deleteUser(Long id) {
        userRepository.deleteById(id);
    }

    public void blockUser(Long id) {
        User user = getUser(id);
        // An inactive user fails checkUser and changePassword but still passes
        // checkUserCredentials.
        user.setActive(0);
        userRepository.save(user);
    }

    public Boolean checkEmail(String email) {
        return userRepository.existsByEmail(email);
    }

    /**
     * True for an existing active user with this password
     */
    public boolean checkUser(String login, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        User user = getUser(login);
        return user != null && user.getActive() == 1 && hash(password).equals(user.getPswdHash());
    }

    /**
     * True for an existing user with this password and role, whether active or not
     */
    public boolean checkUserCredentials(String login, String password, String role) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        User user = getUser(login);
        return user != null && user.hasRole(role) && hash(password).equals(user.getPswdHash());
    }

    public boolean checkPasswordExpired(String login) {
        // Expired means more than 30 days, i.e. 2,592,000,000 ms, since the password date; a date
        // at the epoch is therefore always expired.
        return System.currentTimeMillis() - getUser(login).getPswdDate().getTime() > TimeUnit.DAYS.toMillis(PASSWORD_LIFETIME_DAYS);
    }

    public String changePassword(String username, String oldPassword, String newPassword) throws UnsupportedEncodingException, NoSuchAlgorithmException, PasswordVerificationException {
        // A blocked user fails here too, since checkUser requires an active account.
        if (!checkUser(username, oldPassword))
            throw new PasswordVerificationException("Текущий пароль введен неверно");
        User user = getUser(username);
        // The new plain password goes through saveUser, which applies the length rule, hashes it
        // and sets a new date.
        user.setPassword(newPassword);
        saveUser(user);
        return String.format("Пароль пользователя '%s' изменен", username);
    }

    private String hash(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
        // %064x pads to 64 hex digits, so a digest that starts with zero bytes keeps its leading
        // zeros and still equals the stored hash.
        return String.format("%064x", new BigInteger(1, digest));
    }
}
