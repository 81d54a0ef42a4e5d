// Stand-in mail sender: it sends nothing. Each mail parse-server asks for is appended, with its
// address and link, to mail.log beside this file.
const fs = require('fs');
const path = require('path');

function append(line) {
  fs.appendFileSync(path.join(__dirname, 'mail.log'), line + '\n');
}

module.exports = {
  sendPasswordResetEmail: ({ user, link }) => append(`password reset to ${user.get('email')}: ${link}`),
  sendVerificationEmail: ({ user, link }) => append(`verification to ${user.get('email')}: ${link}`),
  sendMail: ({ to, subject }) => append(`mail to ${to}: ${subject}`),
};
