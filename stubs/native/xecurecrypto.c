/*
 * Stand-in for libXecureCrypto.so, the secure-mail crypto library that XEMobileJNI loads and
 * that can't be had. Its two calls hand the work to OpenSSL's libcrypto: the SHA-256 of a PIN,
 * and the decryption of a mail body (base64 of AES-256-CBC, key SHA-256 of the PIN, IV all
 * zero, PKCS#7 padding), as `openssl enc -aes-256-cbc -a -A` makes it (README).
 */
#include <stdio.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

/* the hex SHA-256 of data: 64 characters and a NUL in out */
void xc_sha256_hex(const unsigned char *data, size_t len, char out[65])
{
	unsigned char md[SHA256_DIGEST_LENGTH];
	SHA256(data, len, md);
	for (int i = 0; i < SHA256_DIGEST_LENGTH; i++)
		sprintf(out + 2 * i, "%02x", md[i]);
}

/* the body decrypted with the PIN, NUL-terminated (free it), or NULL when it does not decrypt */
char *xc_decrypt(const char *b64, size_t len, const unsigned char *pin, size_t pinlen)
{
	unsigned char key[SHA256_DIGEST_LENGTH], iv[16] = { 0 };
	unsigned char *raw = malloc(len + 3), *plain = malloc(len + 17);
	int rawlen = 0, n = 0, ok;
	EVP_ENCODE_CTX *b = EVP_ENCODE_CTX_new();
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();

	SHA256(pin, pinlen, key);
	EVP_DecodeInit(b);
	ok = EVP_DecodeUpdate(b, raw, &rawlen, (const unsigned char *)b64, (int)len) >= 0
		&& EVP_DecodeFinal(b, raw + rawlen, &n) > 0;
	rawlen += n;
	ok = ok && EVP_DecryptInit_ex(c, EVP_aes_256_cbc(), NULL, key, iv)
		&& EVP_DecryptUpdate(c, plain, &n, raw, rawlen);
	int total = n;
	ok = ok && EVP_DecryptFinal_ex(c, plain + total, &n);
	EVP_ENCODE_CTX_free(b);
	EVP_CIPHER_CTX_free(c);
	free(raw);
	if (!ok) {
		free(plain);
		return NULL;
	}
	plain[total + n] = 0;
	return (char *)plain;
}
