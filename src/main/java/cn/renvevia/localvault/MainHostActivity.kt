/*
 * Another activity class inheriting all behaviour from VaultActivity unchanged.
 */
package cn.renvevia.localvault

class MainHostActivity : VaultActivity()
