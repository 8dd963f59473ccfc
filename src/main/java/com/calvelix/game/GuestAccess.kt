/*
 * Keeps one guest identity in GuestVault and upgrades it to a named account. bind stores the
 * target login and password in the vault before calling the server, so connect can finish a bind
 * that was interrupted. connect logs in or creates the guest, records the server account ID, and
 * completes any pending bind. A bind that ends in 400, 403 or 409 rolls back the pending fields.
 * The vault is cleared once a bind succeeds or the account is deleted.
 */
package com.calvelix.game

class GuestAccess(private val vault: GuestVault) {
 fun exists() = vault.read() != null
 // Whether a guest is kept on this device, read once when the launcher opens.
 fun save() = exists()
 /**
  * This does nothing when no guest is stored or when the stored guest belongs to another account.
  */
 fun forgetIfAccount(id: String) { val guest = vault.read(); if (guest?.accountId == id) vault.clear() }

 fun secret(): String {
 val guest = vault.read()
 check(guest != null) { "Гостевой доступ не найден." }
 return guest.secret
 }

 fun connect(): GuestConnection {
 val guest = vault.getOrCreate()
 // A pending bind may already have completed on the server; try the new credentials first.
 if (guest.pendingLogin.isNotEmpty()) {
 val pending = OnlineClient()
 try {
 pending.login(guest.pendingLogin, guest.pendingPassword, false)
 // A matching ID means the server already made the bind, so the guest record is no longer needed.
 if (pending.accountId() == guest.accountId) {
 pending.load()
 vault.clear()
 return GuestConnection(pending, false, guest.pendingLogin)
 }
 runCatching { pending.logout() }
 } catch (error: OnlineError) {
 // A 401 means the pending credentials are not active yet, so it falls through to the guest login.
 if (error.status != 401) throw error
 }
 }
 val client = OnlineClient()
 if (guest.confirmed) client.login(guest.login, guest.secret, false)
 else client.createGuest(guest.login, guest.secret)
 val accountId = client.accountId()
 // An empty stored ID means this is the first confirmation, and any later change of ID is
 // rejected.
 check(guest.accountId.isEmpty() || guest.accountId == accountId) { "Гостевой аккаунт изменился. Обратись в поддержку." }
 val confirmed = guest.copy(confirmed = true, accountId = accountId)
 vault.write(confirmed)
 if (confirmed.pendingLogin.isNotEmpty()) {
 try {
 client.bindGuest(confirmed.secret, confirmed.pendingLogin, confirmed.pendingPassword)
 } catch (error: OnlineError) {
 // Other statuses keep the pending bind so the next connect retries it, and the error is rethrown
 // either way.
 if (error.status == 400 || error.status == 403 || error.status == 409) vault.write(confirmed.copy(pendingLogin = "", pendingPassword = ""))
 throw error
 }
 client.load()
 vault.clear()
 return GuestConnection(client, false, confirmed.pendingLogin)
 }
 client.load()
 // The flag is true only on this path, where no bind was completed.
 return GuestConnection(client, true, confirmed.login)
 }

 fun bind(client: OnlineClient, login: String, password: String) {
 val guest = vault.read()
 check(guest != null) { "Сначала войди как гость." }
 check(guest.pendingLogin.isEmpty()) { "Предыдущая попытка ещё не подтверждена. Вернись на экран входа и нажми «Продолжить гостем»." }
 // The pending fields are saved before the network call, so a crash mid-call leaves them for
 // connect to resolve.
 vault.write(guest.copy(pendingLogin = login, pendingPassword = password))
 try {
 client.bindGuest(guest.secret, login, password)
 } catch (error: OnlineError) {
 // This restores the record as it was, with no pending fields.
 if (error.status == 400 || error.status == 403 || error.status == 409) vault.write(guest)
 throw error
 }
 vault.clear()
 }

 fun delete() {
 val guest = vault.read()
 check(guest != null) { "На устройстве нет гостевого аккаунта." }
 check(guest.pendingLogin.isEmpty()) { "Сначала нажми «Продолжить гостем», чтобы завершить закрепление аккаунта." }
 val client = OnlineClient()
 client.login(guest.login, guest.secret, false)
 // The vault is cleared only after deleteAccount returns. Logout is always attempted, and its
 // failure is ignored.
 try { client.deleteAccount(guest.secret); vault.clear() }
 finally { runCatching { client.logout() } }
 }
}
